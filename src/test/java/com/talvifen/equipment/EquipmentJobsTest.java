package com.talvifen.equipment;

import static com.talvifen.JobsFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.JobsFixture;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.record.sync.DeviceDetailTask;
import com.talvifen.equipment.record.sync.DeviceLoader;
import com.talvifen.equipment.record.asserts.ui.AssertNewItemActivity;
import com.talvifen.equipment.record.asserts.ui.AssertRecordActivity;
import com.talvifen.equipment.record.ui.QPIDeviceLevelSeletionActivity;
import com.talvifen.equipment.record.ui.QPIBuildingSelectionActivity;
import com.talvifen.equipment.record.ui.QPIDeviceInfoInputActivity;
import com.talvifen.equipment.record.ui.QPIDeviceOperationActivity;
import com.talvifen.equipment.record.ui.QPIDeviceParentActivity;
import com.talvifen.equipment.record.ui.QPIDeviceRecordingActivity;
import com.talvifen.equipment.record.ui.QPIEquipmentInfoActivity;
import com.talvifen.equipment.sync.InspectSyncTool;
import com.talvifen.equipment.sync.InspectionRecordUploader;
import com.talvifen.equipment.ui.DeviceViewActivity;
import com.talvifen.equipment.ui.DeviceWebViewActivity;
import com.talvifen.equipment.ui.EquipBuildingFilterActivity;
import com.talvifen.equipment.ui.EquipFloorFilterActivity;
import com.talvifen.equipment.ui.EquipInspectSelectIndexActivity;
import com.talvifen.equipment.ui.EquipStreetFilterActivity;
import com.talvifen.equipment.ui.EquipUnitFilterActivity;
import com.talvifen.equipment.ui.EquipmentAllRecordsActivity;
import com.talvifen.equipment.ui.EquipmentApproveTaskListActivity;
import com.talvifen.equipment.ui.EquipmentDetailRecordActivity;
import com.talvifen.equipment.ui.InspectHelpUserOnlineActivity;
import com.talvifen.equipment.ui.InspectPersonSearchActivity;
import com.talvifen.equipment.ui.InspectRelayActivity;
import com.talvifen.equipment.ui.EquipmentFinishedSubmitActivity;
import com.talvifen.equipment.ui.EquipmentFormListActivity;
import com.talvifen.equipment.ui.EquipmentFormRecordActivity;
import com.talvifen.equipment.ui.InnerAttachActivity;
import com.talvifen.equipment.ui.EquipmentRushOnlineActivity;
import com.talvifen.equipment.ui.EquipmentSecondTaskActivity;
import com.talvifen.equipment.ui.EquipmentSelectProjectActivity;
import com.talvifen.equipment.ui.InspectHomeActivity;
import com.talvifen.equipment.ui.InspectFinishedSubmitActivity;
import com.talvifen.equipment.ui.InspectFormRecordActivity;
import com.talvifen.equipment.ui.InspectScanEquipListActivity;
import com.talvifen.equipment.ui.InspectMainActivity;
import com.talvifen.equipment.ui.InspectProjectsActivity;
import com.talvifen.equipment.ui.InspectTaskCheckPointActivity;
import com.talvifen.equipment.ui.InspectTaskSpecialCloseActivity;
import com.talvifen.equipment.ui.TaskRangeSettingActivity;
import com.talvifen.equipment.ui.inspectTaskActivity;
import com.talvifen.maintain.ShadowSdkSandboxActivityAuthority;
import com.talvifen.model.PatrolTask;
import com.talvifen.model.inspect.FilePath;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import qpistub.Main;
import qpistub.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/**
 * The equipment jobs against stubs/server (user demo, id 1001; data.json's tasks IT1..IT4, devices 101..103):
 * the sync fills the pending tab, a device record is uploaded, a task is relayed, a close is applied for,
 * the task pool lists and grabs a task, and a device is looked up by its code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QPIApplication.class, shadows = ShadowSdkSandboxActivityAuthority.class)
public class EquipmentJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = JobsFixture.signIn("1001", "demo", "Demo Inspector", null);
	}

	private void login(String id, String account, String name) {
		QPIApplication.sharedPreferences.edit().putString("userId", id).putString("userAccount", account)
				.putString("userName", name).commit();
	}

	private int count(Uri uri, String where, String... args) {
		Cursor c = app.getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
	}

	@Test
	public void syncPutsTheUsersTasksInThePendingTab() throws Exception {
		InspectSyncTool tool = new InspectSyncTool(app, null);
		assertTrue(tool.downloadTasks());
		assertTrue(tool.downloadDeviceInfo(0));
		assertTrue(tool.downloadDeviceStandards());
		assertTrue(tool.downloadDeviceStates());
		assertTrue(tool.downloadPatrolForwarders());
		assertEquals(1, count(QPIPhoneProvider.INSPECT_TASK_URI, "taskId=? AND userId=?", "IT1", "1001"));

		// the hub (home's XunjianTask entry) opens on its pending tab
		Intent intent = new Intent(app, InspectMainActivity.class).putExtra("extra_data_name", 1);
		InspectMainActivity hub = Robolectric.buildActivity(InspectMainActivity.class, intent).setup().get();
		idle();
		Activity pending = hub.getLocalActivityManager().getCurrentActivity();
		assertTrue(pending instanceof inspectTaskActivity);
		assertTrue(list(pending).getAdapter().getCount() >= 1);
	}

	@Test
	public void deviceRecordIsUploaded() throws Exception {
		ContentValues v = new ContentValues();
		v.put("userId", "1001");
		v.put("taskId", "IT1");
		v.put("recordId", "REC-T1");
		v.put("deviceId", "101");
		v.put("submitTime", "2026-01-02 10:00:00");
		v.put("patrolStatus", "1");
		v.put("recordDetail", "[]");
		v.put("isSyncStatus", "0");
		app.getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, v);
		assertTrue(new InspectionRecordUploader(app, null).uploadEquipmentRecords());
		assertEquals(1, count(QPIPhoneProvider.EQUIPMENT_RECORD_URI, "recordId=? AND isSyncStatus='1'", "REC-T1"));
	}

	@Test
	public void relayedTaskReachesTheOtherUser() throws Exception {
		ContentValues v = new ContentValues();
		v.put("inspectTaskId", "IT2");
		v.put("relayTime", "2026-01-02 10:00:00");
		v.put("relayUserId", "1001"); // who relays it
		v.put("managerUserId", "1002"); // the new holder
		v.put("helpUserIds", "");
		v.put("currUserId", "1001");
		v.put("sync", "0");
		v.put("remark", "please take over");
		app.getContentResolver().insert(QPIPhoneProvider.INSPECT_RECORD_URI, v);
		assertTrue(new InspectionRecordUploader(app, null).uploadTaskRelayRecords());

		login("1002", "tech", "Field Technician");
		assertTrue(new InspectSyncTool(app, null).downloadTasks());
		assertEquals(1, count(QPIPhoneProvider.INSPECT_TASK_URI, "taskId=? AND userId=?", "IT2", "1002"));
	}

	@Test
	public void relayPhotoIsReleasedForUploadWithTheRelay() throws Exception {
		com.talvifen.model.inspect.InspectTask task = new com.talvifen.model.inspect.InspectTask();
		task.setTaskId("IT1");
		task.setProjectId("P1");
		InspectRelayActivity relay = Robolectric.buildActivity(InspectRelayActivity.class,
				new Intent(app, InspectRelayActivity.class).putExtra("task", task)).setup().get();
		// the attachment grid's add tile, then "take a photo"
		android.widget.GridView grid = (android.widget.GridView) relay.findViewById(R.id.iv_attachment_gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		Intent camera = Shadows.shadowOf(relay).getNextStartedActivity();
		java.io.File photo = java.io.File.createTempFile("relay", ".jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ArrayList<String> photos = new ArrayList<String>();
		photos.add(photo.getPath());
		Shadows.shadowOf(relay).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("fileType", 274).putExtra("PHOTOS_KEY", photos));
		idle();
		relay.findViewById(R.id.btnTextRight).performClick();
		idle();
		assertTrue(relay.isFinishing());

		// the relay's upload releases its photo (status 4) for the attachment upload
		new InspectionRecordUploader(app, null).uploadTaskRelayRecords();
		JobsFixture.idleUntil(() -> count(QPIPhoneProvider.TASK_ATTACHMENTS_URI, "attachmentType='RELAY_ATTACHMENT' AND status='4'") == 1);
		assertEquals(1, count(QPIPhoneProvider.INSPECT_RECORD_URI, "inspectTaskId=? AND sync='1'", "IT1"));
		assertEquals(1, count(QPIPhoneProvider.TASK_ATTACHMENTS_URI, "attachmentType='RELAY_ATTACHMENT' AND status='4'"));
	}

	@Test
	public void specialCloseIsAppliedFor() throws Exception {
		Intent intent = new Intent(app, InspectTaskSpecialCloseActivity.class).putExtra("taskId", "IT1");
		InspectTaskSpecialCloseActivity close = Robolectric.buildActivity(InspectTaskSpecialCloseActivity.class, intent)
				.setup().get();
		idle();
		close.findViewById(R.id.tv_special_close_reason).performClick();
		Dialog reasons = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) reasons.findViewById(R.id.lv_reason);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		close.onBtnRightClicked(null);
		idle();
		assertTrue(close.isFinishing());
		// the server keeps the task closed-pending (3), as the app marks it, so the next sync does not reopen it
		assertTrue(new InspectSyncTool(app, null).downloadTasks());
		assertEquals(1, count(QPIPhoneProvider.INSPECT_TASK_URI, "taskId=? AND taskState=?", "IT1", "3"));
	}

	@Test
	public void taskPoolListsProjectsAndGrabsATask() throws Exception {
		Activity projects = Robolectric.buildActivity(InspectProjectsActivity.class,
				new Intent(app, InspectProjectsActivity.class).putExtra("category", 1)).setup().get();
		idle();
		assertTrue(list(projects).getAdapter().getCount() >= 1);

		Intent intent = new Intent(app, EquipmentRushOnlineActivity.class).putExtra("mProjectId", "P1").putExtra("category", 1);
		Activity pool = Robolectric.buildActivity(EquipmentRushOnlineActivity.class, intent).setup().get();
		idle();
		ListView lv = list(pool);
		assertTrue(lv.getAdapter().getCount() >= 1);
		Thread.sleep(1600); // the grab button ignores a second click within 1.5 s
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.equip_scan).performClick();
		idle();
		assertEquals(1, count(QPIPhoneProvider.INSPECT_TASK_URI, "taskId=?", "IT3"));
		assertEquals("Task grabbed", ShadowToast.getTextOfLatestToast());

		// the maintenance pool lists its own tasks only; a batch grab answers the tasks it took (taskIds)
		intent = new Intent(app, EquipmentRushOnlineActivity.class).putExtra("mProjectId", "P1").putExtra("category", 2);
		pool = Robolectric.buildActivity(EquipmentRushOnlineActivity.class, intent).setup().get();
		idle();
		assertEquals(1, list(pool).getAdapter().getCount()); // IT6
		ReflectionHelpers.callInstanceMethod(pool, "grabOrdersInBatch",
				ReflectionHelpers.ClassParameter.from(List.class, List.of("IT6", "IT1"))); // IT1 is held already
		idle();
		assertEquals(1, count(QPIPhoneProvider.INSPECT_TASK_URI, "taskId=?", "IT6"));
	}

	@Test
	public void devicesAreDownloadedAndLookedUpByCode() throws Exception {
		DeviceLoader loader = new DeviceLoader(app, null);
		assertTrue(loader.downloadDevices());
		assertEquals(1, count(QPIPhoneProvider.DEVICE_URI, "deviceCode=? AND userId=?", "DC001", "1001"));
		assertEquals("Chiller 1", loader.fetchDevice("DC002").getDeviceName());
	}

	@Test
	public void taskDeviceListShowsTheTasksDevicesAndTheirForm() throws Exception {
		Activity form = openDeviceForm();
		// the standard's extendedCol ("num": Pressure) becomes a number field
		assertNotNull(form.findViewById(R.id.formLayout).findViewById(R.id.et));
	}

	@Test
	public void formStaysOpenWhenThePhotoChooserIsBackedOut() throws Exception {
		Activity form = openDeviceForm();
		android.widget.GridView grid = (android.widget.GridView) form.findViewById(R.id.iv_attachment_gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0); // the add tile, then the gallery
		ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		Shadows.shadowOf(form).receiveResult(Shadows.shadowOf(form).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(form.isFinishing());
	}

	@Test
	public void formOfAnExpiredTaskClosesWithAToast() throws Exception {
		assertTrue(new InspectSyncTool(app, null).downloadTasks());
		ContentValues expired = new ContentValues();
		expired.put("fullEndDate", "2020-01-01 00:00:00");
		app.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, expired, "taskId=?", new String[] { "IT1" });
		Intent intent = new Intent(app, InspectFormRecordActivity.class).putExtra("mTaskId", "IT1");
		Activity form = Robolectric.buildActivity(InspectFormRecordActivity.class, intent).setup().get();
		idle();
		assertTrue(form.isFinishing());
		assertEquals(app.getString(R.string.expired), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void formRebuiltFromTheDatabaseCountsATemporaryTasksDoneDevice() throws Exception {
		assertEquals("2/2", scheduleOfIT1WithDevice101Done(null)); // IT1 is of cycle 1
	}

	@Test
	public void formRebuiltFromTheDatabaseCountsAPeriodicTasksDeviceDoneThisPeriod() throws Exception {
		ContentValues periodic = new ContentValues();
		periodic.put("cycle", "2");
		periodic.put("handleTime", "2025-01-01 00:00:00");
		assertEquals("2/2", scheduleOfIT1WithDevice101Done(periodic));
	}

	/** The progress shown by IT1's form, rebuilt from the database, after device 101's record of 2025-01-02. */
	private String scheduleOfIT1WithDevice101Done(ContentValues task) throws Exception {
		InspectSyncTool tool = new InspectSyncTool(app, null);
		assertTrue(tool.downloadTasks());
		assertTrue(tool.downloadDeviceInfo(0));
		assertTrue(tool.downloadDeviceStandards());
		if (task != null) {
			app.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, task, "taskId=?", new String[] { "IT1" });
		}
		ContentValues done = new ContentValues();
		done.put("userId", "1001");
		done.put("taskId", "IT1");
		done.put("deviceId", "101");
		done.put("submitTime", "2025-01-02 10:00:00");
		app.getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, done);
		Intent intent = new Intent(app, InspectFormRecordActivity.class).putExtra("mTaskId", "IT1");
		Activity form = Robolectric.buildActivity(InspectFormRecordActivity.class, intent).setup().get();
		idle();
		return ((TextView) form.findViewById(R.id.tv_inspect_schedule)).getText().toString();
	}

	/** The first device's form of task IT1, from the task's device list. */
	private Activity openDeviceForm() throws Exception {
		InspectSyncTool tool = new InspectSyncTool(app, null);
		assertTrue(tool.downloadTasks());
		assertTrue(tool.downloadDeviceInfo(0));
		assertTrue(tool.downloadDeviceStandards());
		assertTrue(tool.downloadDeviceStates());
		// the task's location code was scanned (inspectTaskActivity marks the task so)
		ContentValues scanned = new ContentValues();
		scanned.put("isScan", 1);
		app.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, scanned, "taskId=?", new String[] { "IT1" });
		Intent intent = new Intent(app, InspectScanEquipListActivity.class).putExtra("mTaskId", "IT1");
		Activity devices = Robolectric.buildActivity(InspectScanEquipListActivity.class, intent).setup().get();
		idle();
		ListView lv = (ListView) devices.findViewById(R.id.listview);
		assertEquals(2, lv.getAdapter().getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		idle();
		Intent next = Shadows.shadowOf(devices).getNextStartedActivity();
		Activity form = Robolectric.buildActivity(InspectFormRecordActivity.class, next).setup().get();
		idle();
		return form;
	}

	@Test
	public void scannedDeviceIsStoredAndOpensTheRecordingScreen() throws Exception {
		Activity scanner = Robolectric.buildActivity(Activity.class).setup().get();
		new DeviceDetailTask(scanner, null).execute("DC003");
		idle();
		assertEquals(1, count(QPIPhoneProvider.DEVICE_URI, "deviceCode=?", "DC003"));
		Intent next = Shadows.shadowOf(scanner).getNextStartedActivity();
		assertEquals(QPIDeviceRecordingActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(QPIDeviceRecordingActivity.class, next).setup();
	}

	@Test
	public void routePatrolListsTheUsersAuthorizedProjects() throws Exception {
		ContentValues v = new ContentValues();
		v.put("userId", "1001");
		v.put("projectId", "P1");
		v.put("projectName", "North Park");
		v.put("doAuthorize", "1");
		app.getContentResolver().insert(QPIPhoneProvider.PROJECT_TABLE_URI, v);
		Activity projects = Robolectric.buildActivity(EquipmentSelectProjectActivity.class).setup().get();
		idle();
		assertEquals(1, list(projects).getAdapter().getCount());

		// the project's route devices come with the sync (EquipmentSyncTask's downloadEquipments)
		assertTrue(new InspectSyncTool(app, null).downloadEquipments(0));
		Intent intent = new Intent(app, EquipmentSecondTaskActivity.class).putExtra("projectId", "P1").putExtra("projectname", "North Park");
		Activity devices = Robolectric.buildActivity(EquipmentSecondTaskActivity.class, intent).setup().get();
		idle();
		assertEquals(1, ((ListView) devices.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void finishedTaskIsUploadedAndListedForApproval() throws Exception {
		ContentValues v = new ContentValues();
		v.put("roadId", "ROAD-T1");
		v.put("userId", "1001");
		v.put("taskId", "IT8");
		v.put("taskState", "1");
		v.put("taskType", "1");
		v.put("isSyncStatus", "0");
		v.put("sub_time", "2026-01-02 11:00:00");
		v.put("inspectDetail", "all fine");
		app.getContentResolver().insert(QPIPhoneProvider.INSPECT_ROAD_URI, v);
		assertTrue(new InspectionRecordUploader(app, null).uploadRoadRecords());

		Activity approve = Robolectric.buildActivity(EquipmentApproveTaskListActivity.class).setup().get();
		idle();
		assertTrue(list(approve).getAdapter().getCount() >= 2); // IT7 (data) and IT8
	}

	@Test
	public void routeUploadOfOneTaskLeavesTheOtherTasksRowOnTheSameRoute() throws Exception {
		for (String task : new String[] { "IT8", "IT9" }) {
			ContentValues v = new ContentValues();
			v.put("roadId", "ROAD-T2");
			v.put("userId", "1001");
			v.put("taskId", task);
			v.put("taskState", "1");
			v.put("taskType", "1");
			v.put("isSyncStatus", "0");
			v.put("sub_time", "2026-01-02 11:00:00");
			app.getContentResolver().insert(QPIPhoneProvider.INSPECT_ROAD_URI, v);
		}
		assertTrue(new InspectionRecordUploader(app, null).uploadRoadRecordsForTask("IT8"));
		assertEquals(1, count(QPIPhoneProvider.INSPECT_ROAD_URI, "taskId='IT8' AND isSyncStatus='1'"));
		assertEquals(1, count(QPIPhoneProvider.INSPECT_ROAD_URI, "taskId='IT9' AND isSyncStatus='0'"));
	}

	@Test
	public void taskRangeListsTheSystems() throws Exception {
		Activity range = Robolectric.buildActivity(TaskRangeSettingActivity.class,
				new Intent(app, TaskRangeSettingActivity.class).putExtra("category", 1)).setup().get();
		idle();
		assertTrue(list(range).getAdapter().getCount() >= 1);
	}

	@Test
	public void scannedDeviceCodeOpensTheDevicePage() throws Exception {
		DeviceViewActivity view = Robolectric.buildActivity(DeviceViewActivity.class).setup().get();
		Intent scan = Shadows.shadowOf(view).getNextStartedActivity();
		Shadows.shadowOf(view).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcoderesult", "FP-01@09"));
		Intent page = Shadows.shadowOf(view).getNextStartedActivity();
		assertEquals(DeviceWebViewActivity.class.getName(), page.getComponent().getClassName());
		Activity web = Robolectric.buildActivity(DeviceWebViewActivity.class, page).setup().get();
		String url = Shadows.shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:5902/portal/page/app/mobile/maintainDevice/deviceIndex.html?deviceNumber=FP-01", url);
	}

	@Test
	public void attachmentsOpenInThePager() throws Exception {
		ArrayList<FilePath> files = new ArrayList<>();
		for (String p : new String[] {"file:///sdcard/a.jpg", "file:///sdcard/b.jpg"}) {
			FilePath f = new FilePath();
			f.setPath(p);
			files.add(f);
		}
		Intent intent = new Intent(app, InnerAttachActivity.class).putExtra("extra_data_name", files).putExtra("position", 1);
		Activity pager = Robolectric.buildActivity(InnerAttachActivity.class, intent).setup().get();
		ViewPager vp = (ViewPager) pager.findViewById(R.id.viewPager);
		assertEquals(2, vp.getAdapter().getCount());
	}

	@Test
	public void routePatrolFormIsRecordedAndTheRouteSubmitted() throws Exception {
		InspectSyncTool tool = new InspectSyncTool(app, null);
		assertTrue(tool.downloadEquipments(0));
		// a scanned rule code (R1@05) lists the rule's device tasks
		Intent scan = new Intent(app, EquipmentFormListActivity.class).putExtra("param", "R1@05");
		EquipmentFormListActivity forms = Robolectric.buildActivity(EquipmentFormListActivity.class, scan).setup().get();
		idle();
		ListView lv = (ListView) forms.findViewById(R.id.listview);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent next = Shadows.shadowOf(forms).getNextStartedActivity();
		Activity form = Robolectric.buildActivity(EquipmentFormRecordActivity.class, next).setup().get();
		Thread.sleep(1600);
		form.findViewById(R.id.equip_photo).performClick(); // its first choice takes a photo
		ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		assertEquals(QPICameraActivity.class.getName(), Shadows.shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		form.findViewById(R.id.equip_submit).performClick();
		assertTrue(form.isFinishing());
		assertEquals(1, count(QPIPhoneProvider.EQUIPMENT_RECORD_URI, "taskId=? AND submitStyle='0'", "ET1"));

		// "submit all": confirm, take the photo, then the finish screen saves the route record
		forms.findViewById(R.id.finish_submit).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent camera = Shadows.shadowOf(forms).getNextStartedActivity();
		Shadows.shadowOf(forms).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent finish = Shadows.shadowOf(forms).getNextStartedActivity();
		Activity submit = Robolectric.buildActivity(EquipmentFinishedSubmitActivity.class, finish).setup().get();
		submit.findViewById(R.id.finishsubmit).performClick();
		assertEquals(1, count(QPIPhoneProvider.EQUIP_ROUTE_INFOR_URI, "guardTourThemeId=? AND userId=?", "R1", "1001"));
		assertEquals(1, count(QPIPhoneProvider.EQUIPMENT_RECORD_URI, "taskId=? AND submitStyle='1'", "ET1"));
	}

	@Test
	public void recordListShowsAFaultRecordUnsyncedAndItsSubmitStyle() throws Exception {
		ContentValues v = new ContentValues();
		v.put("userId", "1001");
		v.put("taskId", "ET1");
		v.put("submitTime", "2026-12-16 08:00:00");
		v.put("patrolStatus", "2");
		v.put("isSyncStatus", "0");
		v.put("submitStyle", "1");
		app.getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, v);
		PatrolTask task = new PatrolTask();
		task.setTaskId("ET1");
		Intent intent = new Intent(app, EquipmentAllRecordsActivity.class).putExtra("recordEntity", task);
		Activity records = Robolectric.buildActivity(EquipmentAllRecordsActivity.class, intent).setup().get();
		idle();
		ListView lv = (ListView) records.findViewById(R.id.listview);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.repair_tab).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.equipSync).getVisibility());
		lv.performItemClick(row, 0, 0);
		Activity detail = Robolectric.buildActivity(EquipmentDetailRecordActivity.class,
				Shadows.shadowOf(records).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.equip_shortcut_submit),
				((TextView) detail.findViewById(R.id.deal_action)).getText().toString());
	}

	@Test
	public void optionalNumberFieldWithLimitsIsSavedEmpty() throws Exception {
		InspectSyncTool tool = new InspectSyncTool(app, null);
		assertTrue(tool.downloadEquipments(0));
		// the rule's Pressure field gets limits and no default; the user leaves it empty
		ContentValues v = new ContentValues();
		v.put("extendedCol", "{\"num\":[{\"colName\":\"Pressure\",\"floorLimit\":\"1\",\"upperLimit\":\"5\"}]}");
		app.getContentResolver().update(QPIPhoneProvider.EQUIPMENT_TASK_URI, v, "taskId=?", new String[] {"ET1"});
		Intent scan = new Intent(app, EquipmentFormListActivity.class).putExtra("param", "R1@05");
		EquipmentFormListActivity forms = Robolectric.buildActivity(EquipmentFormListActivity.class, scan).setup().get();
		idle();
		ListView lv = (ListView) forms.findViewById(R.id.listview);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent next = Shadows.shadowOf(forms).getNextStartedActivity();
		Activity form = Robolectric.buildActivity(EquipmentFormRecordActivity.class, next).setup().get();
		Thread.sleep(1600);
		form.findViewById(R.id.equip_submit).performClick();
		assertTrue(form.isFinishing());
		assertEquals(1, count(QPIPhoneProvider.EQUIPMENT_RECORD_URI, "taskId=? AND submitStyle='0'", "ET1"));
	}

	@Test
	public void assetIsRecordedWithANewNameAndUploaded() throws Exception {
		Intent intent = new Intent(app, AssertRecordActivity.class).putExtra("qr_code", "AS-0001")
				.putExtra(AssertRecordActivity.MAINTAIN_ID, "RO1");
		AssertRecordActivity asset = Robolectric.buildActivity(AssertRecordActivity.class, intent).setup().get();
		idle();
		// name: the level picker's "add" opens the new-item screen; its result comes back up the chain
		asset.onDeviceNameLayoutClicked(null);
		Intent pick = Shadows.shadowOf(asset).getNextStartedActivity();
		QPIDeviceLevelSeletionActivity levels = Robolectric.buildActivity(QPIDeviceLevelSeletionActivity.class, pick).setup().get();
		levels.onBtnRightClicked(null);
		Intent add = Shadows.shadowOf(levels).getNextStartedActivity();
		AssertNewItemActivity item = Robolectric.buildActivity(AssertNewItemActivity.class, add).setup().get();
		((android.widget.EditText) item.findViewById(R.id.etName)).setText("Backup generator");
		item.onBtnRightClicked(null);
		Shadows.shadowOf(levels).receiveResult(add, Shadows.shadowOf(item).getResultCode(), Shadows.shadowOf(item).getResultIntent());
		Shadows.shadowOf(asset).receiveResult(pick, Shadows.shadowOf(levels).getResultCode(), Shadows.shadowOf(levels).getResultIntent());
		asset.onBtnRightClicked(null);
		idle();
		assertEquals(1, count(QPIPhoneProvider.ASSERT_TABLE_URI, "assertCode=? AND assertName=? AND assertMaintainId=?",
				"AS-0001", "Backup generator", "RO1"));
		assertTrue(new DeviceLoader(app, null).downloadDeviceDetailsForSubmit());
		assertEquals(1, count(QPIPhoneProvider.ASSERT_TABLE_URI, "assertCode=? AND sync='1'", "AS-0001"));
	}

	@Test
	public void dashboardShowsTheUsersCountsAndApprovals() throws Exception {
		Activity home = Robolectric.buildActivity(InspectHomeActivity.class).setup().get();
		idle();
		String counts = ((android.widget.TextView) home.findViewById(R.id.tv_task_pool)).getText().toString();
		// the pool's free inspection tasks (all of data.json's tasks lie in demo's projects); other tests may have taken some
		int free = Main.start().store.where("tasks", t -> Store.str(t, "userId").isEmpty() && "1".equals(Store.str(t, "lpCategory"))).size();
		assertEquals("(" + free + ")", counts);
		assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.view_task_xunjian_approve).getVisibility());
		home.findViewById(R.id.view_task_xunjian_approve).performClick();
		assertEquals(EquipmentApproveTaskListActivity.class.getName(),
				Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Hands a picker's result back to the screen that started it. */
	private static void pickedFor(Activity caller, Intent started, Activity picker) {
		Shadows.shadowOf(caller).receiveResult(started, Shadows.shadowOf(picker).getResultCode(),
				Shadows.shadowOf(picker).getResultIntent());
	}

	@Test
	public void scannedCodeIsRecordedAsANewDeviceWithItsPickers() throws Exception {
		ContentValues p = new ContentValues();
		p.put("userId", "1001");
		p.put("projectId", "P1");
		p.put("projectName", "North Park");
		p.put("projectCode", "NP");
		app.getContentResolver().insert(QPIPhoneProvider.PROJECT_TABLE_URI, p);
		DeviceLoader loader = new DeviceLoader(app, null);
		assertTrue(loader.syncBaseData(null)); // cities, device levels, brands
		assertTrue(new InspectSyncTool(app, null).downloadEquipments(0)); // parent devices
		String code = "W-P/F-SH/NP-0009"; // levels W/P/F, city SH, project NP, number 0009
		ContentValues other = new ContentValues(); // another user's record of the same code
		other.put("userId", "1002");
		other.put("deviceCode", code);
		other.put("deviceName", "Other pump");
		other.put("sync", "0");
		app.getContentResolver().insert(QPIPhoneProvider.DEVICE_URI, other);

		QPIDeviceOperationActivity scan = Robolectric.buildActivity(QPIDeviceOperationActivity.class,
				new Intent(app, QPIDeviceOperationActivity.class).putExtra("qr_code", code)).setup().get();
		idle();
		scan.onRecordDeviceClicked(null);
		QPIEquipmentInfoActivity info = Robolectric.buildActivity(QPIEquipmentInfoActivity.class,
				Shadows.shadowOf(scan).getNextStartedActivity()).setup().get();
		idle();
		info.onBtnRightClicked(null); // edit

		info.onDeviceNameLayoutClicked(null);
		Intent started = Shadows.shadowOf(info).getNextStartedActivity();
		QPIDeviceInfoInputActivity name = Robolectric.buildActivity(QPIDeviceInfoInputActivity.class, started).setup().get();
		((android.widget.EditText) name.findViewById(R.id.et)).setText("Fire pump 9");
		name.onBtnRightClicked(null);
		pickedFor(info, started, name);

		info.onLocationLayoutClicked(null);
		started = Shadows.shadowOf(info).getNextStartedActivity();
		QPIBuildingSelectionActivity where = Robolectric.buildActivity(QPIBuildingSelectionActivity.class, started).setup().get();
		idle();
		where.onBtnRightClicked(null); // the project itself
		pickedFor(info, started, where);

		info.onDeviceParentLayoutClicked(null);
		started = Shadows.shadowOf(info).getNextStartedActivity();
		QPIDeviceParentActivity parents = Robolectric.buildActivity(QPIDeviceParentActivity.class, started).setup().get();
		idle();
		ListView lv = (ListView) parents.findViewById(R.id.listView);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0); // Chiller 1: no devices under it
		idle();
		pickedFor(info, started, parents);

		info.onBtnRightClicked(null); // save
		idle();
		idle();
		assertEquals(1, count(QPIPhoneProvider.DEVICE_URI,
				"deviceCode=? AND deviceName=? AND cityId='C1' AND projectId='P1' AND deviceLevelId='L1' AND deviceParentId='102' AND sync='0'",
				code, "Fire pump 9"));
		assertEquals(1, count(QPIPhoneProvider.DEVICE_URI, "deviceCode=? AND userId='1002' AND deviceName='Other pump'", code));
		assertTrue(loader.downloadDeviceDetails()); // upload
		assertEquals(1, count(QPIPhoneProvider.DEVICE_URI, "deviceCode=? AND sync='1'", code));
	}

	@Test
	public void scannedCodeWithoutASublevelIsADecodeFailure() throws Exception {
		String code = "W-P/-SH/NP-0009";
		QPIDeviceOperationActivity scan = Robolectric.buildActivity(QPIDeviceOperationActivity.class,
				new Intent(app, QPIDeviceOperationActivity.class).putExtra("qr_code", code)).setup().get();
		assertTrue(scan.isFinishing());
		QPIEquipmentInfoActivity info = Robolectric.buildActivity(QPIEquipmentInfoActivity.class,
				new Intent(app, QPIEquipmentInfoActivity.class).putExtra("qr_code", code)).setup().get();
		assertTrue(info.isFinishing());
		assertEquals(app.getString(R.string.device_decode_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkpointListsTheTasksOfItsDevice() throws Exception {
		assertTrue(new InspectSyncTool(app, null).downloadTasks());
		Intent intent = new Intent(app, InspectTaskCheckPointActivity.class).putExtra("deviceId", "101").putExtra("deviceName", "Fire pump 1");
		Activity point = Robolectric.buildActivity(InspectTaskCheckPointActivity.class, intent).setup().get();
		idle();
		assertTrue(list(point).getAdapter().getCount() >= 1); // IT1 (devices 101,102)
		// a device last in a task's list or alone in it: 102 of IT1 (101,102) and IT2 (102)
		intent = new Intent(app, InspectTaskCheckPointActivity.class).putExtra("deviceId", "102").putExtra("deviceName", "Chiller 1");
		point = Robolectric.buildActivity(InspectTaskCheckPointActivity.class, intent).setup().get();
		idle();
		assertTrue(list(point).getAdapter().getCount() >= 2);
	}

	@Test
	public void checkpointPhotoReachesTheSubmitScreenAfterARecreation() throws Exception {
		assertTrue(new InspectSyncTool(app, null).downloadTasks());
		Intent intent = new Intent(app, InspectTaskCheckPointActivity.class).putExtra("deviceId", "101").putExtra("deviceName", "Fire pump 1");
		ActivityController<InspectTaskCheckPointActivity> point = Robolectric.buildActivity(InspectTaskCheckPointActivity.class, intent).setup();
		idle();
		ListView lv = list(point.get());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.equip_submit).performClick(); // the camera
		point.recreate(); // e.g. the phone turned while the camera is open
		Shadows.shadowOf(point.get()).callOnActivityResult(274, Activity.RESULT_OK, new Intent());
		assertEquals(InspectFinishedSubmitActivity.class.getName(),
				Shadows.shadowOf(point.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void locationFilterWalksDownToAFloor() throws Exception {
		ContentValues b = new ContentValues();
		String[][] cols = {{"userId", "1001"}, {"projectId", "P1"}, {"compoundId", "CP1"}, {"compoundName", "North Court"},
				{"streetId", "S1"}, {"streetName", "Elm St"}, {"blockId", "B1"}, {"blockName", "Block A"},
				{"unitId", "U1"}, {"unitName", "Unit 1"}, {"floorId", "F3"}, {"floorName", "Floor 3"}};
		for (String[] c : cols) b.put(c[0], c[1]);
		app.getContentResolver().insert(QPIPhoneProvider.BUILDING_URI, b);
		com.talvifen.model.LocationInfo compound = new com.talvifen.model.LocationInfo();
		compound.setProjectId("P1");
		compound.setCompoundId("CP1");
		compound.setCompoundName("North Court");
		Intent intent = new Intent(app, EquipInspectSelectIndexActivity.class).putExtra("sectype", "1").putExtra("build", compound);
		EquipInspectSelectIndexActivity index = Robolectric.buildActivity(EquipInspectSelectIndexActivity.class, intent).setup().get();
		Activity caller = index;
		Intent started = null;
		ListView lv = (ListView) index.findViewById(R.id.listView);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1); // the location row: street, building, unit, floor screens in turn
		java.util.List<Object[]> chain = new ArrayList<>();
		for (Class<? extends Activity> c : java.util.Arrays.<Class<? extends Activity>>asList(EquipStreetFilterActivity.class,
				EquipBuildingFilterActivity.class, EquipUnitFilterActivity.class, EquipFloorFilterActivity.class)) {
			started = Shadows.shadowOf(caller).getNextStartedActivity();
			assertEquals(c.getName(), started.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(c, started).setup().get();
			idle();
			lv = (ListView) screen.findViewById(R.id.listView);
			assertEquals(1, lv.getAdapter().getCount());
			chain.add(new Object[] {caller, started, screen});
			lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
			caller = screen;
		}
		for (int i = chain.size() - 1; i >= 0; i--) pickedFor((Activity) chain.get(i)[0], (Intent) chain.get(i)[1], (Activity) chain.get(i)[2]);
		index.findViewById(R.id.btnTextRight).performClick();
		Intent result = Shadows.shadowOf(index).getResultIntent();
		assertEquals("5", result.getStringExtra("type"));
		assertEquals("F3", ((com.talvifen.model.LocationInfo) result.getSerializableExtra("build")).getFloorId());
	}

	@Test
	public void poolTaskIsDistributedToAPickedUser() throws Exception {
		ContentValues c = new ContentValues();
		String[][] cols = {{"userId", "1001"}, {"colleagueUserId", "1002"}, {"userName", "Field Technician"},
				{"userAccount", "tech"}, {"projectId", "P2"}, {"relationship", "1"}, {"historyTime", "1700000000000"}};
		for (String[] col : cols) c.put(col[0], col[1]);
		app.getContentResolver().insert(QPIPhoneProvider.COLLEAGUE_URI, c);
		Intent intent = new Intent(app, EquipmentRushOnlineActivity.class).putExtra("mProjectId", "P2")
				.putExtra("category", 1).putExtra("mIsManager", true);
		EquipmentRushOnlineActivity pool = Robolectric.buildActivity(EquipmentRushOnlineActivity.class, intent).setup().get();
		idle();
		ListView lv = list(pool);
		assertEquals(1, lv.getAdapter().getCount()); // IT4
		Thread.sleep(1600);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.equip_look).performClick(); // 派单
		Intent started = Shadows.shadowOf(pool).getNextStartedActivity();
		InspectRelayActivity relay = Robolectric.buildActivity(InspectRelayActivity.class, started).setup().get();

		// the follower comes from the server's project users
		relay.findViewById(R.id.follow_person_layout).performClick();
		Intent pick = Shadows.shadowOf(relay).getNextStartedActivity();
		InspectHelpUserOnlineActivity users = Robolectric.buildActivity(InspectHelpUserOnlineActivity.class, pick).setup().get();
		idle();
		ListView ul = (ListView) users.findViewById(R.id.listView);
		int i = 0;
		while (!"Front Desk".equals(((android.widget.TextView) ul.getAdapter().getView(i, null, ul).findViewById(R.id.tv_name)).getText().toString())) i++;
		ul.performItemClick(ul.getAdapter().getView(i, null, ul), i, i);
		pickedFor(relay, pick, users);
		assertEquals("Front Desk", ((android.widget.TextView) relay.findViewById(R.id.follow_person)).getText().toString());

		// helpers come from the recent colleagues
		relay.findViewById(R.id.view_staff_add).performClick();
		pick = Shadows.shadowOf(relay).getNextStartedActivity();
		InspectPersonSearchActivity people = Robolectric.buildActivity(InspectPersonSearchActivity.class, pick).setup().get();
		idle();
		ListView pl = (ListView) people.findViewById(R.id.personList);
		pl.performItemClick(pl.getAdapter().getView(0, null, pl), 0, 0);
		people.findViewById(R.id.btnTextRight).performClick();
		// a device parcels the result; Robolectric hands over the picker's own list (the one the relay passed in)
		android.os.Parcel parcel = android.os.Parcel.obtain();
		Shadows.shadowOf(people).getResultIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Shadows.shadowOf(relay).receiveResult(pick, Activity.RESULT_OK, Intent.CREATOR.createFromParcel(parcel));
		assertEquals(1, ((ListView) relay.findViewById(R.id.list_staff)).getAdapter().getCount());

		relay.findViewById(R.id.btnTextRight).performClick();
		idle();
		assertTrue(relay.isFinishing());
		pickedFor(pool, started, relay);
		assertEquals(0, lv.getAdapter().getCount());
		login("1003", "desk", "Front Desk");
		assertTrue(new InspectSyncTool(app, null).downloadTasks());
		assertEquals(1, count(QPIPhoneProvider.INSPECT_TASK_URI, "taskId=? AND userId=?", "IT4", "1003"));
	}

	@Test
	public void checkpointScanListDropsATaskGoneAtTheReload() throws Exception {
		for (String[] t : new String[][] {{"TA", "L1"}, {"TB", "L1"}, {"TC", "L9"}}) { // device 102's tasks, two at L1
			ContentValues v = new ContentValues();
			String[][] cols = {{"taskId", t[0]}, {"locationId", t[1]}, {"userId", "1001"}, {"currId", "1001"}, {"taskState", "0"},
					{"cycle", "1"}, {"taskCategory", "1"}, {"deviceId", "102"}, {"projectId", "P1"}, {"ruleName", "Pump room check"},
					{"startTime", "00:00"}, {"endTime", "23:59"}, {"fullEndDate", "2099-12-31 23:59:59"}};
			for (String[] c : cols) v.put(c[0], c[1]);
			app.getContentResolver().insert(QPIPhoneProvider.INSPECT_TASK_URI, v);
		}
		Intent intent = new Intent(app, InspectTaskCheckPointActivity.class).putExtra("deviceId", "102").putExtra("deviceName", "Chiller 1");
		InspectTaskCheckPointActivity point = Robolectric.buildActivity(InspectTaskCheckPointActivity.class, intent).setup().get();
		idle();
		point.handleScanResult("L1@01");
		assertEquals(2, list(point).getAdapter().getCount());
		app.getContentResolver().delete(QPIPhoneProvider.INSPECT_TASK_URI, "taskId='TB'", null);
		ContentValues v = new ContentValues();
		v.put("ruleName", "Pump room daily check");
		app.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, v, "taskId='TA'", null);
		app.sendBroadcast(new Intent("REFRESH DATA ACTION"));
		idle();
		ListView lv = list(point);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Pump room daily check", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.rule_name)).getText().toString());
	}

	@Test
	public void pendingScanListShowsTheReloadedTaskData() throws Exception {
		for (String[] t : new String[][] {{"TA", "L1"}, {"TB", "L1"}, {"TC", "L9"}}) { // the user's tasks, two at L1
			ContentValues v = new ContentValues();
			String[][] cols = {{"taskId", t[0]}, {"locationId", t[1]}, {"userId", "1001"}, {"currId", "1001"}, {"taskState", "0"},
					{"cycle", "1"}, {"taskCategory", "1"}, {"deviceId", "102"}, {"projectId", "P1"}, {"ruleName", "Pump room check"},
					{"fullEndDate", "2099-12-31 23:59:59"}};
			for (String[] c : cols) v.put(c[0], c[1]);
			app.getContentResolver().insert(QPIPhoneProvider.INSPECT_TASK_URI, v);
		}
		inspectTaskActivity pending = Robolectric.buildActivity(inspectTaskActivity.class).setup().get();
		idle();
		pending.handleScanResult("L1@01");
		ContentValues v = new ContentValues();
		v.put("ruleName", "Renamed check");
		app.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, v, "taskId IN ('TA','TB')", null);
		app.sendBroadcast(new Intent("REFRESH DATA ACTION"));
		idle();
		ListView lv = list(pending);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Renamed check", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.rule_name)).getText().toString());
	}

	@Test
	public void scannedDeviceTakesNoDefaultParentThatHasAParent() throws Exception {
		ContentValues v = new ContentValues();
		String[][] cols = {{"userId", "1001"}, {"projectId", "P1"}, {"projectName", "North Park"}, {"projectCode", "NP"}};
		for (String[] c : cols) v.put(c[0], c[1]);
		app.getContentResolver().insert(QPIPhoneProvider.PROJECT_TABLE_URI, v);
		assertTrue(new DeviceLoader(app, null).syncBaseData(null)); // device levels: W-P is L2
		v.clear();
		String[][] pump = {{"userId", "1001"}, {"deviceId", "201"}, {"deviceName", "Pump A"}, {"parentId", "104"},
				{"eLevelId", "L2"}, {"projectId", "P1"}};
		for (String[] c : pump) v.put(c[0], c[1]);
		app.getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_INFOR_URI, v);
		QPIEquipmentInfoActivity info = Robolectric.buildActivity(QPIEquipmentInfoActivity.class,
				new Intent(app, QPIEquipmentInfoActivity.class).putExtra("qr_code", "W-P/F-SH/NP-0010")).setup().get();
		idle();
		assertEquals(app.getString(R.string.label_parent_device), ((TextView) info.findViewById(R.id.tvParentDevice)).getText().toString());
	}
}
