package com.talvifen.ui;

import static com.talvifen.JobsFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvifen.JobsFixture;
import com.selnedor.model.ChatMessage;
import com.selnedor.util.DatabaseHelper;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.OperationResult;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.UserInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.checkobject.QPICheckObjectRequestSatisfiedActivity;
import com.talvifen.ui.checkobject.QPICheckObjectTaskActivity;
import com.talvifen.ui.checkpoint.QPICheckPointTaskListActivity;
import com.talvifen.ui.customviews.QpiStandardList;
import com.talvifen.ui.todopoint.QPIListDoneTaskActivity;
import com.talvifen.ui.todopoint.QPIListTodoTaskActivity;
import com.talvifen.ui.todopoint.QPIMapTodoTaskActivity;
import com.talvifen.ui.todopoint.QPITodoMainActivity;
import com.talvifen.ui.quetion.feedback.ModuleActivity;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.vistors.HistoryDetailActivity;
import com.talvifen.ui.vistors.InvitationHistoryActivity;
import com.talvifen.ui.vistors.VistorInvitationActivity;
import com.talvifen.ui.vistors.VistorPassActivity;
import com.talvifen.ui.vistors.VistorReasonActivity;
import com.talvifen.ui.vistors.pass.VistorPass;
import com.talvifen.verification.data.sync.FullSyncTask;
import com.talvifen.verification.distribution.activity.QPIPaiFaMessageActivity;
import com.talvifen.verification.distribution.activity.QPIPaiFaTaskDetailActivity;
import com.talvifen.verification.review.activitys.QPIReviewMainActivity;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import device.Platform;
import qpistub.Main;

/**
 * The quality-check (QPI) jobs against stubs/server, user demo (id 1001).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QPIApplication.class)
public class QpiJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = JobsFixture.signIn("1001", "demo", "Demo Inspector", "demo123");
	}

	/** The last record of list {@code name} on the server whose {@code key} is {@code value} (read through its store path). */
	private static JsonObject one(String name, String key, String value) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5902/qpi/qpistub/store").openConnection();
		try (InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
			JsonObject found = null;
			for (JsonElement e : new JsonParser().parse(in).getAsJsonObject().getAsJsonArray(name)) {
				if (e.getAsJsonObject().has(key) && value.equals(e.getAsJsonObject().get(key).getAsString())) {
					found = e.getAsJsonObject();
				}
			}
			return found;
		}
	}

	/** The server's task T1 open again (status 1): the tests share one stand-in, and one of them finishes T1 there (through its state upload path). */
	private static void reopenT1() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5902/qpi/sync_SyncDailyTask_updateTaskStatuTI.do?taskId=T1&statu=1").openConnection();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/** Question feedback: the module picker lists the server's system modules. */
	@Test
	public void feedbackModulePickerListsTheServersModules() throws Exception {
		ModuleActivity a = Robolectric.buildActivity(ModuleActivity.class).setup().get();
		idle();
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
		assertEquals(2, list.getAdapter().getCount());
	}

	/** Visitors: an invitation is saved on the server and its pass opens; entering with the pass is recorded; its last visit leaves it invalid in the invitation history. */
	@Test
	public void visitorInvitationGivesAPassThatRecordsEntry() throws Exception {
		VistorInvitationActivity a = Robolectric.buildActivity(VistorInvitationActivity.class).setup().get();
		a.onLayoutClicked(a.findViewById(R.id.reasonLayout));
		assertEquals(VistorReasonActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		((EditText) a.findViewById(R.id.etVistorName)).setText("Ann Lee");
		((TextView) a.findViewById(R.id.tvAvaliableCount)).setText("2");
		((TextView) a.findViewById(R.id.tvAvaliableDays)).setText("1");
		a.onLayoutClicked(a.findViewById(R.id.passLayout));
		idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(VistorPassActivity.class.getName(), next.getComponent().getClassName());
		VistorPass pass = (VistorPass) next.getSerializableExtra("VistorPass");
		assertEquals("Ann Lee", pass.getVistorName());
		Robolectric.buildActivity(VistorPassActivity.class, next).setup();

		String visitId = one("visitors", "vistorName", "Ann Lee").get("visitId").getAsString();
		Intent open = new Intent(app, HistoryDetailActivity.class).putExtra("vistorId", visitId).putExtra("mIsReadOnly", false);
		HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, open).setup().get();
		idle();
		assertEquals("Ann Lee", ((TextView) detail.findViewById(R.id.tvVistorDetail)).getText().toString());
		detail.onActionClicked(null);
		idle();
		assertNotNull(one("visitRecords", "vistorId", visitId));
		assertEquals("1", one("visitors", "visitId", visitId).get("leftCount").getAsString());
		// out, then in again: the last visit used, the invitation history's row reads the pass as invalid
		detail.onActionClicked(null);
		idle();
		detail.onActionClicked(null);
		idle();
		assertEquals("0", one("visitors", "visitId", visitId).get("leftCount").getAsString());
		ListView history = ((PullToRefreshListView) Robolectric.buildActivity(InvitationHistoryActivity.class).setup().get()
				.findViewById(R.id.listview)).getRefreshableView();
		idle();
		String state = null;
		for (int i = 0; i < history.getAdapter().getCount(); i++) {
			if (history.getAdapter().getItem(i) instanceof VistorPass && visitId.equals(((VistorPass) history.getAdapter().getItem(i)).getVistorId())) {
				state = ((TextView) history.getAdapter().getView(i, null, history).findViewById(R.id.tvState)).getText().toString();
			}
		}
		assertEquals("无效", state);
		// read only (the default), the pass offers no action
		open = new Intent(app, HistoryDetailActivity.class).putExtra("vistorId", visitId);
		assertFalse(Robolectric.buildActivity(HistoryDetailActivity.class, open).setup().get().findViewById(R.id.tvAction).isShown());
	}

	/** Device authorisation: the application is sent with the device's MAC; once granted, the check stores the ban code. */
	@Test
	public void deviceAuthorisationIsAppliedForThenGranted() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("AA:BB:CC:00:11:22");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		QPIAuthorizeApplyActivity apply = Robolectric.buildActivity(QPIAuthorizeApplyActivity.class).setup().get();
		apply.onBtnDevicePersonalClicked(null);
		((EditText) apply.findViewById(R.id.etApplyPhone)).setText("13800000000");
		apply.onBtnRightClicked(null);
		idle();
		assertEquals(QPIAuthorizeCommonActivity.class.getName(), shadowOf(apply).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", one("authorizedDevices", "macAddr", "AA:BB:CC:00:11:22").get("status").getAsString());

		// The data file's granted device: the check stores its ban code.
		shadowOf(wifi).setMacAddress("02:00:00:00:00:01");
		Robolectric.buildActivity(QPIAuthorizeCommonActivity.class).setup();
		idle();
		assertEquals("BAN-DEMO-1", QPIApplication.getPreference("banCode", ""));
	}

	/** Device authorisation: the application screen's Exit, confirmed, closes it. */
	@Test
	public void authorisationApplyExitConfirmedCloses() throws Exception {
		QPIAuthorizeApplyActivity apply = Robolectric.buildActivity(QPIAuthorizeApplyActivity.class).setup().get();
		apply.findViewById(R.id.exitApp).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(apply.isFinishing());
	}

	/** Task workspace: the sync entry runs the full sync, its progress reaches the workspace (success dialog), and the pending tab lists the server's task. */
	@Test
	public void fullSyncFillsThePendingTab() throws Exception {
		Platform.allowChildActivities(); // the workspace hosts its tabs with LocalActivityManager
		Platform.attachChildActivities();
		QPIMainActivity main = Robolectric.buildActivity(QPIMainActivity.class).setup().get();
		main.findViewById(R.id.syn_layout).performClick();
		for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertNotNull("the sync's result reached the workspace", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("同步成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()); // AppUtils.showSyncSuccessDialog
		Cursor c = app.getContentResolver().query(QPIPhoneProvider.TASK_URI, null, "serverTaskId=?", new String[]{"T1"}, null);
		assertEquals(1, c.getCount());
		c.close();
		// the standard keeps its performance score as its company score, which a company record starts from
		c = app.getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI, null, "qpiId=?", new String[]{"Q1"}, null);
		assertTrue(c.moveToFirst());
		assertEquals("10", c.getString(c.getColumnIndex("companyScore")));
		c.close();
		idle();
		Activity pending = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(pending instanceof QPIPendingTaskActivity);
		assertTrue(((ListView) pending.findViewById(R.id.listView)).getAdapter().getCount() >= 1);
	}

	/** Check points: a scanned "id@NN" code opens the point's task list; without a code the screen closes at once. */
	@Test
	public void checkPointListOpensForAScannedPoint() throws Exception {
		new FullSyncTask(app, null).run();
		Intent scan = new Intent(app, QPICheckPointTaskListActivity.class).putExtra(QPICheckPointTaskListActivity.CHECK_POINT_ID, "PA1@06");
		QPICheckPointTaskListActivity a = Robolectric.buildActivity(QPICheckPointTaskListActivity.class, scan).setup().get();
		idle();
		assertEquals("Main gate", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());

		QPICheckPointTaskListActivity none = Robolectric.buildActivity(QPICheckPointTaskListActivity.class).setup().get();
		assertTrue(none.isFinishing());
	}

	/** Check points: after demo's scan, tech logs in on the same phone; his scan of his point is stored under his id. */
	@Test
	public void aScanAfterAnotherLoginIsStoredUnderTheNewUser() throws Exception {
		new FullSyncTask(app, null).run();
		Robolectric.buildActivity(QPICheckPointTaskListActivity.class, new Intent(app, QPICheckPointTaskListActivity.class)
				.putExtra(QPICheckPointTaskListActivity.CHECK_POINT_ID, "PA1@06")).setup().get();
		idle();
		QPIApplication.sharedPreferences.edit().putString("userId", "1002").putString("userAccount", "tech")
				.putString("userName", "Field Technician").commit();
		// tech's duty location, as his sync stores it
		ContentValues duty = new ContentValues();
		duty.put("userId", "1002");
		duty.put("dutyLocationId", "PT2");
		duty.put("dutyLocationName", "Back gate");
		duty.put("projectId", "P1");
		duty.put("locationDetail", "South entrance");
		app.getContentResolver().insert(QPIPhoneProvider.QPI_DUTY_LOCATION_URI, duty);
		Robolectric.buildActivity(QPICheckPointTaskListActivity.class, new Intent(app, QPICheckPointTaskListActivity.class)
				.putExtra(QPICheckPointTaskListActivity.CHECK_POINT_ID, "PT2@06")).setup().get();
		idle();
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, null,
				"checkPointId=?", new String[] {"PT2"}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("1002", c.getString(c.getColumnIndex("userId")));
		}
	}

	/** Recording a result: a task finished with a photo and a note; the next sync uploads the record and the state. */
	@Test
	public void finishedTaskIsUploadedByTheNextSync() throws Exception {
		new FullSyncTask(app, null).run();
		InspectionDetail task = new InspectionDetail();
		task.setType(1);
		task.setServerID("T1");
		task.setSync("1");
		task.setQpiCode("QC-001");
		File photo = File.createTempFile("qpi", ".jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ArrayList<String> photos = new ArrayList<>();
		photos.add(photo.getPath());
		Intent open = new Intent(app, QPIRequestSatisfiedActivity.class).putExtra("QPI TASK RECORD EXTRA NAME", task)
				.putExtra("QPI_TASK_SHOULD_FINISH", true).putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", photos);
		QPIRequestSatisfiedActivity a = Robolectric.buildActivity(QPIRequestSatisfiedActivity.class, open).setup().get();
		idle();
		((EditText) a.findViewById(R.id.etRecord)).setText("Lobby floor clean");
		a.findViewById(R.id.btnTextRight).performClick();
		idle();
		assertTrue(a.isFinishing());

		new FullSyncTask(app, null).run();
		JsonObject record = one("qpiDetails", "taskId", "T1");
		assertEquals(a.getString(R.string.finish), record.get("conclusion").getAsString());
		assertEquals("3", one("qpiTasks", "taskId", "T1").get("status").getAsString());
	}

	/** A task's check items (its qpi's sub standards) put out their check states for the record. */
	@Test
	public void subStandardCheckStatesArePutOut() throws Exception {
		ContentValues task = new ContentValues();
		task.put("serverTaskId", "TS1");
		task.put("qpiId", "QS1");
		app.getContentResolver().insert(QPIPhoneProvider.TASK_URI, task);
		ContentValues item = new ContentValues();
		item.put("qpiId", "QS1");
		item.put("standardId", "S1");
		item.put("content", "Floor dry");
		item.put("defaultValue", "1");
		app.getContentResolver().insert(QPIPhoneProvider.QPI_SUB_STANDARD_URI, item);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		QpiStandardList list = new QpiStandardList(new ListView(a), a, "TS1", -1);
		idle();
		assertTrue(list.buildExtendsColumnJson().contains("Floor dry"));
	}

	/** Finishing a maintenance-linked task offline: the submit is refused and Submit shows again for a retry. */
	@Test
	public void refusedMaintenanceSubmitCanBeRetried() throws Exception {
		new FullSyncTask(app, null).run();
		InspectionDetail task = new InspectionDetail();
		task.setType(1);
		task.setServerID("T1");
		task.setSync("1");
		Intent open = new Intent(app, QPIRequestSatisfiedActivity.class).putExtra("QPI TASK RECORD EXTRA NAME", task)
				.putExtra("QPI_TASK_SHOULD_FINISH", true).putExtra("IS_MAINTAIN_PROBLEM", true).putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", photo());
		QPIRequestSatisfiedActivity a = Robolectric.buildActivity(QPIRequestSatisfiedActivity.class, open).setup().get();
		idle();
		((EditText) a.findViewById(R.id.etRecord)).setText("Lobby floor clean");
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.btnTextRight).performClick();
		idle();
		assertFalse(a.isFinishing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnTextRight).getVisibility());
	}

	private static ArrayList<String> photo() throws Exception {
		File photo = File.createTempFile("qpi", ".jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ArrayList<String> photos = new ArrayList<>();
		photos.add(photo.getPath());
		return photos;
	}

	/** Saves an ad-hoc record with a photo and a note as a draft, as its Next step does. */
	private void saveAdHocDraftWithPhoto() throws Exception {
		Intent open = new Intent(app, QPITempRecordingActivity.class).putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", photo());
		QPITempRecordingActivity record = Robolectric.buildActivity(QPITempRecordingActivity.class, open).setup().get();
		idle();
		((EditText) record.findViewById(R.id.etRecord)).setText("Broken tile by the lift");
		record.findViewById(R.id.btn_NextStep).performClick();
		idle();
	}

	/** Ad-hoc record: a photo and a note saved as a draft show in the drafts list. */
	@Test
	public void adHocRecordSavedAsDraftIsListed() throws Exception {
		saveAdHocDraftWithPhoto();
		QPIDraftActivity drafts = Robolectric.buildActivity(QPIDraftActivity.class).setup().get();
		idle();
		assertEquals(1, ((ListView) drafts.findViewById(R.id.listView)).getAdapter().getCount());
	}

	/** Distribution: a task message lists in the messages screen, and a tap opens the task. */
	@Test
	public void distributionMessageOpensItsTask() throws Exception {
		ChatMessage m = new ChatMessage();
		m.setMsgType("paifa_task_message");
		m.setContactName(app.getString(R.string.paifa_task_message));
		m.setMsg("Task T1 is overdue");
		m.setTaskId("T1");
		m.setFlag("flag_unread");
		m.setDate("2026-12-16 08:00:00");
		DatabaseHelper db = new DatabaseHelper(app, "demo");
		db.insertChatMessage(m);
		db.close();
		QPIPaiFaMessageActivity a = Robolectric.buildActivity(QPIPaiFaMessageActivity.class).setup().get();
		idle();
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.chatListview)).getRefreshableView();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(QPIPaiFaTaskDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("T1", next.getStringExtra("QPI TASK ID EXTRA NAME"));
	}

	/** Review: a review entry opens its web page from this machine's server. */
	@Test
	public void reviewOpensItsPageFromTheServer() throws Exception {
		QPIReviewMainActivity review = Robolectric.buildActivity(QPIReviewMainActivity.class).setup().get();
		review.findViewById(R.id.ll_problems_processing).performClick();
		Intent next = shadowOf(review).getNextStartedActivity();
		WebViewAutoActivity page = Robolectric.buildActivity(WebViewAutoActivity.class, next).setup().get();
		idle();
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:5902/qpi/page/ebei/mobile/verification/verificationAreaList.html?userId=1001"));
	}

	/** Corrective: a problem becomes a repair order on the server (the corrective screen's submitReceipt), then is redispatched. */
	@Test
	public void problemBecomesARepairOrder() throws Exception {
		Intent order = new Intent().putExtra("mCateId", "C1").putExtra("location", "Lift lobby")
				.putExtra("record", "Broken tile").putExtra("projectId", "P1").putExtra("orderFromType", "0");
		MaintainTaskRecordManager manager = new MaintainTaskRecordManager(app);
		OperationResult made = manager.submitReceipt(order, "ORDER-1", "DETAIL-1");
		assertEquals(0, made.result);
		JsonObject onServer = one("repairOrders", "receiptsId", "ORDER-1");
		assertEquals("Broken tile", onServer.get("taskDesc").getAsString());
		assertEquals(made.oddNum, onServer.get("receiptsCode").getAsString());

		OperationResult again = manager.submitVisitResult("ORDER-1", "1", "Wrong team", null);
		assertEquals(0, again.result);
		assertNotNull(one("repairRecords", "receiptsId", "ORDER-1"));
	}

	/** Project picker (personal mode): the server's project list for the user, and the picked project is returned. */
	@Test
	public void projectPickerListsTheUsersProjects() throws Exception {
		Intent open = new Intent(app, QPIProjectSelectionActivity.class).putExtra("isFromPersonal", true);
		QPIProjectSelectionActivity picker = Robolectric.buildActivity(QPIProjectSelectionActivity.class, open).setup().get();
		idle();
		ListView list = (ListView) picker.findViewById(R.id.listView);
		int first = list.getHeaderViewsCount();
		assertEquals(2, list.getAdapter().getCount() - first);
		list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
		assertTrue(picker.isFinishing());
		ProjectInfo picked = (ProjectInfo) shadowOf(picker).getResultIntent().getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
		assertEquals("P1", picked.getProjectId());
	}

	/** To-do points: after a sync the to-do list shows the user's duty location with its open task; a row opens the point's tasks; the map and done tabs open. */
	@Test
	public void todoListShowsTheDutyLocationOfAnOpenTask() throws Exception {
		reopenT1();
		new FullSyncTask(app, null).run();
		Platform.allowChildActivities();
		Platform.attachChildActivities();
		QPITodoMainActivity main = Robolectric.buildActivity(QPITodoMainActivity.class).setup().get();
		idle();
		QPIListTodoTaskActivity todo = (QPIListTodoTaskActivity) main.getLocalActivityManager().getCurrentActivity();
		ListView rows = (ListView) todo.findViewById(R.id.lst_todo_task);
		assertEquals(2, rows.getAdapter().getCount()); // the header (tasks without a location) and Main gate
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Main gate (1)", ((TextView) row.findViewById(R.id.txt_location_name)).getText().toString());
		row.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(QPICheckPointTaskListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("PA1@06", next.getStringExtra("CHECK_POINT_ID"));

		todo.onBtnRightClicked(null);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof QPIMapTodoTaskActivity);
		main.findViewById(R.id.done_place_layout).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof QPIListDoneTaskActivity);
	}

	/** Check objects: a finished task whose standard belongs to the scanned point's object is confirmed there; the point joins the task's locations. */
	@Test
	public void checkObjectTaskIsConfirmedAtTheScannedPoint() throws Exception {
		new FullSyncTask(app, null).run();
		ContentValues object = new ContentValues();
		object.put("checkObjectId", "CO1");
		object.put("checkObjectName", "Lobby floor");
		object.put("checkObjectAddressIds", "PA1,");
		object.put("checkObjectQPIIds", "Q1");
		object.put("userId", "1001");
		app.getContentResolver().insert(QPIPhoneProvider.CHECK_OBJECT_URI, object);
		ContentValues finished = new ContentValues();
		finished.put("status", "3");
		app.getContentResolver().update(QPIPhoneProvider.TASK_URI, finished, "serverTaskId=?", new String[]{"T1"});

		Intent scan = new Intent(app, QPICheckObjectTaskActivity.class).putExtra(QPICheckObjectTaskActivity.LOCATION_ID, "PA1@06");
		QPICheckObjectTaskActivity a = Robolectric.buildActivity(QPICheckObjectTaskActivity.class, scan).setup().get();
		idle();
		ListView list = (ListView) a.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("QC-001", ((TextView) row.findViewById(R.id.tv_task_list_item_QPINumber)).getText().toString());
		row.findViewById(R.id.btn_task_list_item_qualified).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(QPICheckObjectRequestSatisfiedActivity.class.getName(), next.getComponent().getClassName());

		QPICheckObjectRequestSatisfiedActivity confirm = Robolectric.buildActivity(QPICheckObjectRequestSatisfiedActivity.class, next).setup().get();
		idle();
		((EditText) confirm.findViewById(R.id.etRecord)).setText("Floor dry");
		confirm.onBtnSpotValidationClicked(null);
		confirm.onBtnRightClicked(null);
		idle();
		assertTrue(confirm.isFinishing());
		Cursor c = app.getContentResolver().query(QPIPhoneProvider.TASK_URI, null, "serverTaskId=?", new String[]{"T1"}, null);
		c.moveToFirst();
		assertEquals(",PA1@06,", c.getString(c.getColumnIndex("taskDevicePatrAddrIds")));
		c.close();
	}

	/** Standard picker: domain, then category, then the standard; picking it returns the user's open task of that standard. */
	@Test
	public void standardPickerReturnsTheOpenTaskOfThePickedStandard() throws Exception {
		reopenT1();
		new FullSyncTask(app, null).run();
		Intent open = new Intent(app, QPIFilterCategoryActivity.class).putExtra("QPI ACTIVITY TYPE EXTRA NAME", 253);
		QPIFilterCategoryActivity categories = Robolectric.buildActivity(QPIFilterCategoryActivity.class, open).setup().get();
		idle();
		ListView domains = (ListView) categories.findViewById(R.id.lst_main_category);
		assertEquals(1, domains.getAdapter().getCount());
		domains.performItemClick(domains.getAdapter().getView(0, null, domains), 0, 0);
		idle();
		ListView subs = (ListView) categories.findViewById(R.id.lst_sub_category);
		assertEquals(1, subs.getAdapter().getCount());
		subs.performItemClick(subs.getAdapter().getView(0, null, subs), 0, 0);
		Intent next = shadowOf(categories).getNextStartedActivity();
		assertEquals("Cleaning", next.getStringExtra("FILTER_DOMAIN"));
		assertEquals("Lobby", next.getStringExtra("FILTER_CATEGORY"));

		QPISelectionActivity standards = Robolectric.buildActivity(QPISelectionActivity.class, next).setup().get();
		idle();
		ListView list = (ListView) standards.findViewById(R.id.lst_qpi_list);
		int first = list.getHeaderViewsCount();
		assertEquals(1, list.getAdapter().getCount() - first);
		View row = list.getAdapter().getView(first, null, list);
		assertEquals("Floor", ((TextView) row.findViewById(R.id.txt_qpi_name)).getText().toString());
		row.findViewById(R.id.txt_qpi_select).performClick();
		idle();
		assertTrue(standards.isFinishing());
		long taskId = shadowOf(standards).getResultIntent().getLongExtra("QPI TASK ID EXTRA NAME", -1);
		Cursor c = app.getContentResolver().query(QPIPhoneProvider.TASK_URI, null, "serverTaskId=?", new String[]{"T1"}, null);
		c.moveToFirst();
		assertEquals(c.getLong(c.getColumnIndex("_id")), taskId);
		c.close();
	}

	/** Sampling record: a note on an open task is kept as a draft record of the task. */
	@Test
	public void samplingRecordIsKeptAsADraftOfTheTask() throws Exception {
		new FullSyncTask(app, null).run();
		InspectionDetail task = new InspectionDetail();
		task.setServerTaskId("T1");
		task.setScore("5");
		task.setSync("1");
		Intent open = new Intent(app, QPISampleRecordActivity.class).putExtra("QPI TASK RECORD EXTRA NAME", task);
		QPISampleRecordActivity a = Robolectric.buildActivity(QPISampleRecordActivity.class, open).setup().get();
		idle();
		((EditText) a.findViewById(R.id.etRecord)).setText("Sampled three rooms");
		Thread.sleep(1600); // the submit button ignores taps within 1.5 s of the last one
		a.findViewById(R.id.btnRight).performClick();
		for (int i = 0; i < 100 && !a.isFinishing(); i++) { // the save queues behind the screen's other loads
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertTrue(a.isFinishing());
		assertEquals("T1", shadowOf(a).getResultIntent().getStringExtra("serverTaskId"));
		Cursor c = app.getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, null, "serverTaskId=? AND sync='2'", new String[]{"T1"}, null);
		assertTrue(c.moveToFirst());
		assertEquals("Sampled three rooms", c.getString(c.getColumnIndex("record")));
		c.close();
	}

	/**
	 * Punishment: the record, conclusion, opinion, points and person go on to the person picker with the task; the person
	 * picked there is to rectify it. The next sync uploads the record with its opinion and points, the problem task it
	 * raises and T1's state, and T1 keeps its score; the problem task comes back from the server under Pending corrective.
	 * Distributed to tech, it is his task on the server: his sync lists it under his Pending corrective, and his finish closes it.
	 */
	@Test
	public void punishmentGoesToThePersonPicker() throws Exception {
		reopenT1();
		new FullSyncTask(app, null).run();
		InspectionDetail task = new InspectionDetail();
		task.setServerTaskId("T1");
		task.setRecordType(3);
		task.setScore("5");
		task.setSync("1");
		Intent open = new Intent(app, QPIPunishmentActivity.class).putExtra("QPI TASK RECORD EXTRA NAME", task);
		QPIPunishmentActivity a = Robolectric.buildActivity(QPIPunishmentActivity.class, open).setup().get();
		idle();
		((EditText) a.findViewById(R.id.etRecord)).setText("Lobby floor wet");
		((EditText) a.findViewById(R.id.etConclusion)).setText("Not met");
		((EditText) a.findViewById(R.id.etCorrectiveSuggestion)).setText("Mop and dry");
		((EditText) a.findViewById(R.id.etPunishmentValue)).setText("2");
		((EditText) a.findViewById(R.id.etPersonToPunish)).setText("Cleaner A");
		a.onBtnSpotValidationClicked(a.findViewById(R.id.btnSpotValidation));
		a.findViewById(R.id.btnRight).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(QPIPersonActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("T1", ((InspectionDetail) next.getSerializableExtra("QPI TASK RECORD EXTRA NAME")).getServerID());
		assertEquals("2", ((InspectionDetail) next.getSerializableExtra("QPI TASK RECORD EXTRA NAME")).getScore());

		ContentValues colleague = new ContentValues(); // demo, used before, so the picker's first list has it
		colleague.put("userId", "1001");
		colleague.put("userAccount", "demo");
		colleague.put("userName", "Demo Inspector");
		colleague.put("colleagueUserId", "1001");
		colleague.put("relationship", "1");
		colleague.put("projectId", "P1");
		colleague.put("historyTime", "1");
		app.getContentResolver().insert(QPIPhoneProvider.COLLEAGUE_URI, colleague);
		QPIPersonActivity person = Robolectric.buildActivity(QPIPersonActivity.class, next).setup().get();
		idle();
		ListView people = (ListView) person.findViewById(R.id.personList);
		people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
		person.onBtnRightClicked(person.findViewById(R.id.btnRight));
		idle();
		new FullSyncTask(app, null).run();
		JsonObject sent = one("qpiDetails", "record", "Lobby floor wet");
		assertEquals("Mop and dry", sent.get("opinion").getAsString());
		assertEquals("2", sent.get("toPunishScore").getAsString());
		assertEquals("5", one("qpiTasks", "taskId", "T1").get("score").getAsString());
		JsonObject problem = one("qpiTasks", "initFlag", "terGeneration");
		assertEquals("demo", problem.get("inspectorAccount").getAsString());
		String id = problem.get("taskId").getAsString();
		app.getContentResolver().delete(QPIPhoneProvider.TASK_URI, "serverTaskId=?", new String[]{id});
		new FullSyncTask(app, null).run();
		QPIPendingCorrectiveTaskActivity pending = Robolectric.buildActivity(QPIPendingCorrectiveTaskActivity.class).setup().get();
		idle();
		ListView list = (ListView) pending.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());

		InspectionDetail handed = new InspectionDetail.QPITask(); // distributed to tech from its row, as the row's Distribution opens it
		handed.setType(2);
		handed.setServerID(id);
		handed.setQpiTaskType(2);
		handed.setSync("1");
		QPICorrectiveActivity distribute = Robolectric.buildActivity(QPICorrectiveActivity.class, new Intent(app, QPICorrectiveActivity.class)
				.putExtra("QPI TASK RECORD EXTRA NAME", handed).putExtra("QPI_PROJECT_ID_EXTRA", "P1").putExtra("QPI_TASK_SHOULD_ASSIGN", true)).setup().get();
		idle();
		distribute.findViewById(R.id.personLayout).performClick();
		UserInfo tech = new UserInfo();
		tech.setUserid("1002");
		tech.setUserAccount("tech");
		tech.setUserName("Field Technician");
		shadowOf(distribute).receiveResult(shadowOf(distribute).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("qpiPerson", tech));
		((EditText) distribute.findViewById(R.id.etRecord)).setText("Mop the lobby again");
		distribute.findViewById(R.id.btnTextRight).performClick();
		idle();
		new FullSyncTask(app, null).run();
		app.getContentResolver().delete(QPIPhoneProvider.TASK_URI, "serverTaskId=?", new String[]{id}); // tech's phone holds no copy of demo's
		app = JobsFixture.signIn("1002", "tech", "Field Technician", "tech123");
		new FullSyncTask(app, null).run();
		pending = Robolectric.buildActivity(QPIPendingCorrectiveTaskActivity.class).setup().get();
		idle();
		assertEquals("tech's sync brings the problem handed to him", 1, ((ListView) pending.findViewById(R.id.listView)).getAdapter().getCount());

		InspectionDetail problemTask = new InspectionDetail(); // finished from its row by tech, as the row's Finish opens it
		problemTask.setType(1);
		problemTask.setServerID(id);
		problemTask.setSync("1");
		QPIRequestSatisfiedActivity finish = Robolectric.buildActivity(QPIRequestSatisfiedActivity.class, new Intent(app, QPIRequestSatisfiedActivity.class)
				.putExtra("QPI TASK RECORD EXTRA NAME", problemTask).putExtra("QPI_TASK_SHOULD_FINISH", true)
				.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", photo())).setup().get();
		idle();
		((EditText) finish.findViewById(R.id.etRecord)).setText("Floor mopped");
		finish.findViewById(R.id.btnTextRight).performClick();
		idle();
		new FullSyncTask(app, null).run();
		pending = Robolectric.buildActivity(QPIPendingCorrectiveTaskActivity.class).setup().get();
		idle();
		assertEquals("the finished problem is no longer pending", 0, ((ListView) pending.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals("3", one("qpiTasks", "taskId", id).get("status").getAsString());
		assertEquals("tech", one("qpiDetails", "record", "Floor mopped").get("inspectAccount").getAsString());
	}

	/** Problem types: the corrective screen's picker lists the server's problem types, and a pick is returned. */
	@Test
	public void problemTypePickerListsTheServersTypes() throws Exception {
		QPIChoosedProblemTypeActivity a = Robolectric.buildActivity(QPIChoosedProblemTypeActivity.class).setup().get();
		idle();
		ListView main = (ListView) a.findViewById(R.id.lst_main_category);
		assertEquals(1, main.getAdapter().getCount());
		ListView subs = (ListView) a.findViewById(R.id.lst_sub_category);
		assertEquals(1, subs.getAdapter().getCount());
		subs.performItemClick(subs.getAdapter().getView(0, null, subs), 0, 0);
		assertTrue(a.isFinishing());
		assertEquals("Hygiene", ((ProblemItem) shadowOf(a).getResultIntent().getSerializableExtra("PROBLEM_TYPE")).getProblemName());
	}

	/** Done tab: a finished task lists with its code, and its detail loads by the row's id. */
	@Test
	public void doneTaskListsAndOpensItsDetail() throws Exception {
		new FullSyncTask(app, null).run();
		ContentValues finished = new ContentValues();
		finished.put("status", "3");
		app.getContentResolver().update(QPIPhoneProvider.TASK_URI, finished, "serverTaskId=?", new String[]{"T1"});
		QPIDoneTaskActivity done = Robolectric.buildActivity(QPIDoneTaskActivity.class).setup().get();
		idle();
		ListView list = (ListView) done.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("QC-001", ((TextView) row.findViewById(R.id.tv_task_list_item_QPINumber)).getText().toString());
		Intent next = new Intent(app, QPIPendingTaskDetailActivity.class).putExtra("qpi id extra name", list.getAdapter().getItemId(0)); // as its row opens it
		QPIPendingTaskDetailActivity detail = Robolectric.buildActivity(QPIPendingTaskDetailActivity.class, next).setup().get();
		idle();
		assertEquals("QC-001", ((TextView) detail.findViewById(R.id.tvQpiCode)).getText().toString());
	}

	/** Done tab opened on its own: back, with no filter panel open, leaves it. */
	@Test
	public void doneTaskScreenOnItsOwnIsLeftWithBack() throws Exception {
		QPIDoneTaskActivity done = Robolectric.buildActivity(QPIDoneTaskActivity.class).setup().get();
		done.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		done.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(done.isFinishing());
	}

	/** Time out tab: the field filter lists the tasks' fields, and a picked field leaves its tasks alone in the list. */
	@Test
	public void timeOutTaskFieldFilterNarrowsTheList() throws Exception {
		twoTasksInStatus("4");
		fieldFilterNarrowsThePage(R.id.all_task_layout);
	}

	/** Done tab: the field filter lists the tasks' fields, and a picked field leaves its tasks alone in the list. */
	@Test
	public void doneTaskFieldFilterNarrowsTheList() throws Exception {
		twoTasksInStatus("3");
		fieldFilterNarrowsThePage(R.id.done_task_layout);
	}

	/** Pending tab: the field filter lists the tasks' fields, and a picked field leaves its tasks alone in the list. */
	@Test
	public void pendingTaskFieldFilterNarrowsTheList() throws Exception {
		twoTasksInStatus("1");
		fieldFilterNarrowsThePage(R.id.pending_task_layout);
	}

	/** Problem trace tab: the field filter lists the tasks' fields, and a picked field leaves its tasks alone in the list. */
	@Test
	public void problemTraceFieldFilterNarrowsTheList() throws Exception {
		twoTasksInStatus("2");
		ContentValues others = new ContentValues(); // problems demo raised, someone else to correct
		others.put("inspector", "Field Technician");
		others.put("taskFrom", "0");
		app.getContentResolver().update(QPIPhoneProvider.TASK_URI, others, "serverTaskId IN ('T1','T9')", null);
		fieldFilterNarrowsThePage(R.id.problem_trace_layout);
	}

	/** T1 (field Cleaning) in the status, and T9 like it in the field Security. */
	private void twoTasksInStatus(String status) throws Exception {
		new FullSyncTask(app, null).run();
		ContentValues task = new ContentValues();
		task.put("status", status);
		task.put("taskTimeOutStatus", "0");
		task.put("taskInterval", "0");
		app.getContentResolver().update(QPIPhoneProvider.TASK_URI, task, "serverTaskId=?", new String[]{"T1"});
		task.put("serverTaskId", "T9");
		task.put("qpiId", "Q1");
		task.put("userAccount", "demo");
		task.put("originaluserAccount", "demo");
		task.put("inspector", "Demo Inspector");
		task.put("domain", "Security");
		app.getContentResolver().insert(QPIPhoneProvider.TASK_URI, task);
	}

	/** The workspace page of the sidebar entry lists both tasks; its field filter offers both fields, and Security leaves one task. */
	private void fieldFilterNarrowsThePage(int entry) throws Exception {
		Platform.allowChildActivities(); // the workspace hosts its tabs
		Platform.attachChildActivities();
		QPIMainActivity main = Robolectric.buildActivity(QPIMainActivity.class).setup().get();
		main.findViewById(entry).performClick();
		idle();
		Activity page = main.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) page.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		page.findViewById(R.id.major_layout).performClick();
		ListView fields = (ListView) page.findViewById(R.id.contentListView);
		assertEquals(3, fields.getAdapter().getCount());
		int security = "Security".equals(fields.getAdapter().getItem(1)) ? 1 : 2; // after "all fields"
		fields.performItemClick(null, security, security);
		JobsFixture.waitFor(() -> list.getAdapter().getCount() == 1);
	}

	/** Task detail: the attachment upload dialog's Exit closes it. */
	@Test
	public void taskDetailUploadDialogExitCloses() throws Exception {
		QPIPendingTaskDetailActivity detail = Robolectric.buildActivity(QPIPendingTaskDetailActivity.class).setup().get();
		detail.onMessage(50, null, null); // the progress dialog an upload starts with
		detail.onMessage(38, "photo.jpg", null);
		android.app.AlertDialog upload = ShadowAlertDialog.getLatestAlertDialog();
		upload.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(upload.isShowing());
	}

	/** Problem track as a picker: a tapped row returns its task's id and code. */
	@Test
	public void problemTrackPickerReturnsTheRowsTask() throws Exception {
		new FullSyncTask(app, null).run();
		ContentValues problem = new ContentValues();
		problem.put("status", "2");
		problem.put("inspector", "Demo Inspector");
		problem.put("taskFrom", "0");
		app.getContentResolver().update(QPIPhoneProvider.TASK_URI, problem, "serverTaskId=?", new String[]{"T1"});
		QPIProblemTrackActivity picker = Robolectric.buildActivity(QPIProblemTrackActivity.class,
				new Intent(app, QPIProblemTrackActivity.class).putExtra("QPI ACTIVITY TYPE EXTRA NAME", 255)).setup().get();
		idle();
		ListView list = (ListView) picker.findViewById(R.id.listView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent picked = shadowOf(picker).getResultIntent();
		assertEquals("T1", picked.getStringExtra("QPI TASK ID EXTRA NAME"));
		assertEquals("QC-001", picked.getStringExtra("QPI_CODE_EXTRA"));
	}

	/** Problem screen: the sidebar counts show for a user whose name holds an apostrophe. */
	@Test
	@Config(shadows = com.talvifen.maintain.ShadowSdkSandboxActivityAuthority.class)
	public void problemCountsShowForANameWithAnApostrophe() throws Exception {
		QPIApplication.sharedPreferences.edit().putString("userName", "Demo O'Neil").commit();
		com.talvifen.problem.QPIProblemMainActivity a = Robolectric.buildActivity(com.talvifen.problem.QPIProblemMainActivity.class).setup().get();
		TextView draft = a.findViewById(R.id.tvDraft);
		JobsFixture.waitFor(() -> draft.getText().toString().endsWith(")"));
	}

	/** An attachment whose file the server does not hold is not taken as downloaded, so a later look fetches it again. */
	@Test
	public void attachmentTheServerLacksIsNotMarkedDownloaded() throws Exception {
		ArrayList<android.content.ContentProviderOperation> ops = new ArrayList<>();
		assertEquals(null, com.talvifen.util.AttachmentDownloader.queueAttachmentUpdate(app, "F-missing", ops));
		assertTrue(ops.isEmpty());
	}
	/** Workspace: an account and name holding an apostrophe still get their tab counts. */
	@Test
	public void workspaceCountsTasksOfAnAccountWithAnApostrophe() throws Exception {
		QPIApplication.sharedPreferences.edit().putString("userAccount", "o'neil").putString("userName", "O'Neil").commit();
		Platform.allowChildActivities();
		Platform.attachChildActivities();
		QPIMainActivity main = Robolectric.buildActivity(QPIMainActivity.class).setup().get();
		TextView pending = (TextView) main.findViewById(R.id.tvPendingTask);
		JobsFixture.waitFor(() -> pending.getText().toString().equals(main.getString(R.string.pending_task) + "(0)"));
	}

	/** Filter: opened without values, a picked project replaces the project row, not the field row. */
	@Test
	public void checkFilterShowsAPickedProjectOnItsRow() throws Exception {
		Intent open = new Intent(app, CheckFilterActivity.class).putExtra("in_from_where", "QPIAllTaskActivity");
		CheckFilterActivity a = Robolectric.buildActivity(CheckFilterActivity.class, open).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listView);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("filter_name", "Tower A"));
		assertEquals("Tower A", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvContent)).getText().toString());
		assertEquals("", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvContent)).getText().toString());
	}

	/** Standard detail: when no standard is found for the id, its buttons do nothing. */
	@Test
	public void standardDetailWithoutARowIgnoresItsButtons() throws Exception {
		Intent open = new Intent(app, QPIDetailActivity.class).putExtra("qpi id extra name", 987654L);
		QPIDetailActivity a = Robolectric.buildActivity(QPIDetailActivity.class, open).setup().get();
		idle();
		a.findViewById(R.id.done).performClick();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
	/** Batch forward: a task with no draft record gets its own record, and the other task's draft stays that task's. */
	@Test
	public void batchForwardKeepsEachTasksOwnRecord() throws Exception {
		new FullSyncTask(app, null).run();
		ContentValues draft = new ContentValues();
		draft.put("serverTaskId", "T1");
		draft.put("serverTaskDetailId", "D-DRAFT");
		draft.put("sync", "2");
		draft.put("record", "Draft note");
		draft.put("attachments", "0");
		app.getContentResolver().insert(QPIPhoneProvider.TASK_DETAIL_URI, draft);
		ArrayList<String> ids = new ArrayList<>();
		ids.add("T1");
		ids.add("T9");
		Intent open = new Intent(app, QPIPersonActivity.class).putStringArrayListExtra("QPI SELECTED ID EXTRA NAME", ids);
		QPIPersonActivity person = Robolectric.buildActivity(QPIPersonActivity.class, open).setup().get();
		idle();
		person.onBtnRightClicked(person.findViewById(R.id.btnRight));
		idle();
		assertTrue(person.isFinishing());
		Cursor c = app.getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, null, "serverTaskDetailId=?", new String[]{"D-DRAFT"}, null);
		assertTrue(c.moveToFirst());
		assertEquals("T1", c.getString(c.getColumnIndex("serverTaskId")));
		c.close();
		c = app.getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, null, "serverTaskId=?", new String[]{"T9"}, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	/** T1, made by boss, was followed up by helper and then by demo, the user; helper is demo's colleague. */
	private void handT1FromBossToHelperThenDemo() throws Exception {
		reopenT1();
		new FullSyncTask(app, null).run();
		ContentValues handed = new ContentValues();
		handed.put("originaluserAccount", "boss");
		handed.put("taskFollowUpAccountList", "helper,demo");
		app.getContentResolver().update(QPIPhoneProvider.TASK_URI, handed, "serverTaskId=?", new String[]{"T1"});
		addColleagueHelper();
	}

	private void addColleagueHelper() {
		ContentValues colleague = new ContentValues();
		colleague.put("userId", "1001");
		colleague.put("userAccount", "helper");
		colleague.put("userName", "Helper");
		colleague.put("relationship", "1");
		app.getContentResolver().insert(QPIPhoneProvider.COLLEAGUE_URI, colleague);
	}

	/** Pending task: a follower second in the task's follow-up list acts for the follower before him, whose relationship goes on. */
	@Test
	public void pendingTaskSendsThePreviousFollowersRelationship() throws Exception {
		handT1FromBossToHelperThenDemo();
		Platform.allowChildActivities(); // the workspace hosts the pending page
		Platform.attachChildActivities();
		QPIMainActivity main = Robolectric.buildActivity(QPIMainActivity.class).setup().get();
		idle();
		QPIPendingTaskActivity a = (QPIPendingTaskActivity) main.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) a.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_task_list_item_qualified).performClick();
		idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertEquals("1", next.getStringExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME"));
	}

	/** Task detail: an open task whose standard is on the phone loads with the standard's fields. */
	@Test
	public void openTaskDetailLoadsWithItsStandard() throws Exception {
		reopenT1();
		new FullSyncTask(app, null).run();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		com.talvifen.model.QpiTask[] loaded = new com.talvifen.model.QpiTask[1];
		new com.talvifen.ui.task.TaskDetailLoader("T1", host, t -> loaded[0] = t).execute();
		JobsFixture.waitFor(() -> loaded[0] != null);
		assertEquals("Floor", loaded[0].getCategorySubdivesion());
	}

	/** Check points: T1's points are North gate PA10 and Back gate PA2 at a rate of 1; PA1, patrolled before, is none of them, so Back gate's scan covers half and T1 stays open. */
	@Test
	public void coverageCountsOnlyWholeDutyLocationIds() throws Exception {
		reopenT1();
		new FullSyncTask(app, null).run();
		ContentValues duty = new ContentValues();
		try (Cursor d = app.getContentResolver().query(QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null, "dutyLocationId=?", new String[]{"PA1"}, null)) {
			assertTrue(d.moveToFirst());
			android.database.DatabaseUtils.cursorRowToContentValues(d, duty);
		}
		duty.remove("_id");
		duty.put("dutyLocationId", "PA2");
		duty.put("dutyLocationName", "Back gate");
		app.getContentResolver().insert(QPIPhoneProvider.QPI_DUTY_LOCATION_URI, duty);
		ContentValues renamed = new ContentValues();
		renamed.put("dutyLocationId", "PA10");
		app.getContentResolver().update(QPIPhoneProvider.QPI_DUTY_LOCATION_URI, renamed, "dutyLocationId=?", new String[]{"PA1"});
		ContentValues task = new ContentValues();
		task.put("taskDevicePatrAddrIds", ",PA1@06,");
		task.put("taskCoverageRate", "1");
		task.put("isCheckPointMustRecord", "0");
		app.getContentResolver().update(QPIPhoneProvider.TASK_URI, task, "serverTaskId=?", new String[]{"T1"});

		QPICheckPointTaskListActivity a = Robolectric.buildActivity(QPICheckPointTaskListActivity.class, new Intent(app, QPICheckPointTaskListActivity.class)
				.putExtra(QPICheckPointTaskListActivity.CHECK_POINT_ID, "PA2@06")).setup().get();
		idle();
		ListView list = (ListView) a.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.chkbox_submit).performClick();
		a.onBtnRightClicked(null);
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.TASK_URI, null, "serverTaskId=?", new String[]{"T1"}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(",PA1@06,PA2@06,", c.getString(c.getColumnIndex("taskDevicePatrAddrIds")));
			assertEquals("1", c.getString(c.getColumnIndex("status")));
		}
	}

	/** Expired data: a company inspection task (its company task id, a rule id as the company record stores it) done 40 days ago is cleared by the full sync. */
	@Test
	public void fullSyncClearsACompanyTaskDoneMoreThan30DaysAgo() throws Exception {
		ContentValues old = new ContentValues();
		old.put("serverTaskId", "OLD-CT0");
		old.put("taskCompanyTaskId", "CT0"); // a company task no longer on the phone
		old.put("status", "3");
		old.put("sync", "1");
		old.put("taskFrom", "2");
		old.put("inspector", "Demo Inspector");
		old.put("submitTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000)));
		app.getContentResolver().insert(QPIPhoneProvider.TASK_URI, old);
		new FullSyncTask(app, null).run();
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.TASK_URI, null, "serverTaskId=?", new String[]{"OLD-CT0"}, null)) {
			assertEquals(0, c.getCount());
		}
	}

	/** Distribution: a follower second in the task's follow-up list finishes for the follower before him, whose relationship goes on. */
	@Test
	public void distributedTaskSendsThePreviousFollowersRelationship() throws Exception {
		com.talvifen.verification.data.model.PFTaskListModel task = new com.talvifen.verification.data.model.PFTaskListModel();
		task.setTaskId("T1");
		task.setType("2");
		task.setOriginaluserAccount("boss");
		task.setFollowUpAccounts("helper,demo");
		addColleagueHelper();
		QPIPaiFaTaskDetailActivity a = Robolectric.buildActivity(QPIPaiFaTaskDetailActivity.class,
				new Intent(app, QPIPaiFaTaskDetailActivity.class).putExtra("QPI TASK EXTRA NAME", task)).setup().get();
		idle();
		a.findViewById(R.id.done).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(QPIRequestSatisfiedActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME"));
	}

	/** Finishing a distributed task: a follower second in the task's follow-up list hands it back to the follower before him. */
	@Test
	public void finishOfASecondFollowerGoesBackToTheFirst() throws Exception {
		handT1FromBossToHelperThenDemo();
		InspectionDetail task = new InspectionDetail();
		task.setType(1);
		task.setServerID("T1");
		task.setPreType(2);
		task.setOriUser("boss");
		Intent open = new Intent(app, QPIRequestSatisfiedActivity.class).putExtra("QPI TASK RECORD EXTRA NAME", task)
				.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", "1").putExtra("QPI_TASK_SHOULD_FINISH", true);
		QPIRequestSatisfiedActivity a = Robolectric.buildActivity(QPIRequestSatisfiedActivity.class, open).setup().get();
		idle();
		assertEquals("Helper", ((TextView) a.findViewById(R.id.tvPerson)).getText().toString());
	}

	/** Problem track's Draft tab: the row of a draft with a photo lays out once its preview has loaded. */
	@Test
	public void draftRowWithAPhotoLaysOut() throws Exception {
		saveAdHocDraftWithPhoto();
		Activity problems = Robolectric.buildActivity(com.talvifen.verification.problem.activitys.QPIProblemMainActivity.class).setup().get();
		problems.findViewById(R.id.draft_layout).performClick();
		idle();
		ListView list = problems.findViewById(R.id.listView);
		View row = list.getAdapter().getView(0, null, list);
		idle();
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_preview1).getVisibility());
		row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	}
}
