package com.talvifen.express;

import static com.talvifen.JobsFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.bdocreader.BDocView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvifen.JobsFixture;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskActivity;
import com.talvifen.companytask.ui.CompanyTaskQPIFilterCategoryActivity;
import com.talvifen.companytask.ui.CompanyTaskTempRecordActivity;
import com.talvifen.document.DocumentOnlineActivity;
import com.talvifen.document.DocumentOnlineCategoryActivity;
import com.talvifen.document.DocumentOnlineDetailActivity;
import com.talvifen.express.ui.ExpressCancelActivity;
import com.talvifen.express.ui.ExpressChooseItemActivity;
import com.talvifen.express.ui.ExpressEditActivity;
import com.talvifen.express.ui.ExpressSendListActivity;
import com.talvifen.express.ui.ExpressTaskDetailActivity;
import com.talvifen.express.ui.NewExpressCollectionActivity;
import com.talvifen.model.ExpressDelivery;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.sign.SignActivity;
import com.talvifen.verification.data.sync.TaskDownloadManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import qpistub.Store;

/**
 * The parcels desk, company inspection's quick record and the online documents against stubs/server (user desk,
 * id 1003, projects P1 and P2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QPIApplication.class)
public class ParcelsJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = JobsFixture.signIn("1003", "desk", "Front Desk", null);
	}

	@Test
	public void sendingAWaitingParcelTakesItOffTheList() throws Exception {
		// a parcel waiting to be sent, registered at the desk
		String no = "SF" + System.nanoTime();
		post("newPostExpressOrder", "owerPhone=13800000001&owerName=Alice+Owner&projectId=P1&owerAddr=Room+101&expressNo="
				+ no + "&expressType=ET1&submitUserId=1003");
		String id = field("expressOrders", "expressNo", no, "expressId");
		ExpressSendListActivity list = Robolectric.buildActivity(ExpressSendListActivity.class,
				new Intent("SEND_EXPRESS")).setup().get();
		ListView lv = (ListView) ((com.talvifen.pulltorefresh.PullToRefreshListView) list.findViewById(R.id.contentListView))
				.getRefreshableView();
		// the header row (search) comes first, then the parcels waiting to be sent
		idleUntil(() -> row(lv, no) > 0);
		View row = lv.getAdapter().getView(row(lv, no), null, lv);
		assertEquals(no, ((TextView) row.findViewById(R.id.tv_deliveryNo)).getText().toString());
		row.findViewById(R.id.btn_collectOrSend).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "2".equals(field("expressOrders", "expressId", id, "stateId")));
		assertEquals("2", field("expressOrders", "expressId", id, "stateId"));
		assertEquals("1", field("expressOrders", "expressId", id, "actionId"));
	}

	@Test
	public void cancellingAParcelWithAReasonReachesTheServer() throws Exception {
		String no = "SC" + System.nanoTime();
		post("newPostExpressOrder", "owerPhone=13800000001&owerName=Alice+Owner&projectId=P1&owerAddr=Room+101&expressNo="
				+ no + "&expressType=ET1&submitUserId=1003");
		String id = field("expressOrders", "expressNo", no, "expressId");
		ExpressSendListActivity list = Robolectric.buildActivity(ExpressSendListActivity.class,
				new Intent("SEND_EXPRESS")).setup().get();
		ListView lv = (ListView) ((com.talvifen.pulltorefresh.PullToRefreshListView) list.findViewById(R.id.contentListView))
				.getRefreshableView();
		idleUntil(() -> row(lv, no) > 0);
		lv.getAdapter().getView(row(lv, no), null, lv).findViewById(R.id.btn_cancel).performClick();
		Intent start = shadowOf(list).getNextStartedActivity();
		ExpressCancelActivity cancel = Robolectric.buildActivity(ExpressCancelActivity.class, start).setup().get();
		View reason = cancel.findViewById(R.id.rl_cancel_reason);
		idleUntil(() -> {
			reason.performClick();
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_alertdialog_list) != null;
		});
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_alertdialog_list)).performItemClick(1);
		((EditText) cancel.findViewById(R.id.et_delivery_remark)).setText("moved out");
		cancel.findViewById(R.id.btn_submit).performClick();
		idleUntil(() -> "3".equals(field("expressOrders", "expressId", id, "stateId")));
		assertEquals("3", field("expressOrders", "expressId", id, "stateId"));
		assertEquals("CR2", field("expressOrders", "expressId", id, "cancelReasonId"));
		assertEquals("moved out", field("expressOrders", "expressId", id, "remark"));
	}

	@Test
	public void editingAParcelOrderChangesItsNumberAndTypeOnTheServer() throws Exception {
		String no = "SE" + System.nanoTime();
		post("newPostExpressOrder", "owerPhone=13800000001&owerName=Alice+Owner&projectId=P1&owerAddr=Room+101&expressNo="
				+ no + "&expressType=ET1&submitUserId=1003");
		String id = field("expressOrders", "expressNo", no, "expressId");
		ExpressSendListActivity list = Robolectric.buildActivity(ExpressSendListActivity.class,
				new Intent("SEND_EXPRESS")).setup().get();
		ListView lv = (ListView) ((com.talvifen.pulltorefresh.PullToRefreshListView) list.findViewById(R.id.contentListView))
				.getRefreshableView();
		idleUntil(() -> row(lv, no) > 0);
		lv.getAdapter().getView(row(lv, no), null, lv).findViewById(R.id.btn_opearte).performClick();
		ExpressEditActivity edit = Robolectric.buildActivity(ExpressEditActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(no, ((EditText) edit.findViewById(R.id.et_deliveryNo)).getText().toString());
		edit.findViewById(R.id.rl_deliveryType).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_alertdialog_list) != null);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_alertdialog_list)).performItemClick(1);
		((EditText) edit.findViewById(R.id.et_deliveryNo)).setText(no + "X");
		edit.findViewById(R.id.btn_submit).performClick();
		idleUntil(() -> "ET2".equals(field("expressOrders", "expressId", id, "expressTypeId")));
		assertEquals("ET2", field("expressOrders", "expressId", id, "expressTypeId"));
		assertEquals(no + "X", field("expressOrders", "expressId", id, "expressNo"));
	}

	@Test
	public void anEditedParcelOrderGoesBackWithItsNewNumberAndType() throws Exception {
		String no = "SR" + System.nanoTime();
		post("newPostExpressOrder", "owerPhone=13800000001&owerName=Alice+Owner&projectId=P1&owerAddr=Room+101&expressNo="
				+ no + "&expressType=ET1&submitUserId=1003");
		ExpressDelivery delivery = new ExpressDelivery();
		delivery.setDeliveryId(field("expressOrders", "expressNo", no, "expressId"));
		delivery.setProjectId("P1");
		delivery.setDeliveryNo(no);
		delivery.setDeliveryType("ET1");
		ExpressEditActivity edit = Robolectric.buildActivity(ExpressEditActivity.class,
				new Intent(app, ExpressEditActivity.class).putExtra("delivery", delivery)).setup().get();
		edit.findViewById(R.id.rl_deliveryType).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_alertdialog_list) != null);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_alertdialog_list)).performItemClick(1);
		((EditText) edit.findViewById(R.id.et_deliveryNo)).setText(no + "X");
		edit.findViewById(R.id.btn_submit).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(edit::isFinishing);
		ExpressDelivery back = (ExpressDelivery) shadowOf(edit).getResultIntent().getSerializableExtra("EXPRESS_ORDER");
		assertEquals(no + "X", back.getDeliveryNo());
		assertEquals("ET2", back.getDeliveryType());
	}

	@Test
	public void finishingAParcelToCollectAsksForTheOwnersSignature() throws Exception {
		String no = "SG" + System.nanoTime();
		post("newTakeExpressOrder", "owerPhone=13800000001&owerName=Alice+Owner&projectId=P1&owerAddr=Room+101&expressNo="
				+ no + "&expressType=ET1&submitUserId=1003");
		ExpressSendListActivity list = Robolectric.buildActivity(ExpressSendListActivity.class,
				new Intent("COLLECTION_EXPRESS")).setup().get();
		ListView lv = (ListView) ((com.talvifen.pulltorefresh.PullToRefreshListView) list.findViewById(R.id.contentListView))
				.getRefreshableView();
		idleUntil(() -> row(lv, no) > 0);
		lv.getAdapter().getView(row(lv, no), null, lv).findViewById(R.id.btn_collectOrSend).performClick();
		Intent sign = shadowOf(list).getNextStartedActivity();
		assertEquals(SignActivity.class.getName(), sign == null ? null : sign.getComponent().getClassName());
		shadowOf(list).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("path", "sign.jpg"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void theSignatureAreaOfAParcelToCollectOpensTheSigningScreen() throws Exception {
		ExpressDelivery delivery = new ExpressDelivery();
		delivery.setDeliveryId("E1");
		ExpressTaskDetailActivity detail = Robolectric.buildActivity(ExpressTaskDetailActivity.class,
				new Intent().putExtra("delivery", delivery)).setup().get();
		detail.findViewById(R.id.view_sign).performClick();
		Intent sign = shadowOf(detail).getNextStartedActivity();
		assertEquals(SignActivity.class.getName(), sign == null ? null : sign.getComponent().getClassName());
		// the signature it hands back lets the pickup go on to its confirmation
		shadowOf(detail).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("path", "sign.jpg"));
		detail.findViewById(R.id.btn_pickorsend).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	/** The list position of the parcel with this express number, or -1. */
	private static int row(ListView lv, String no) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof com.talvifen.model.ExpressDelivery && no.equals(((com.talvifen.model.ExpressDelivery) o).getDeliveryNo())) {
				return i;
			}
		}
		return -1;
	}

	private static void post(String path, String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(
				"http://127.0.0.1:5902/qpi/rest/expressManageInfo/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	@Test
	public void aNewCollectionOrderFindsTheOwnerByPhoneAndReachesTheServer() throws Exception {
		NewExpressCollectionActivity form = Robolectric.buildActivity(NewExpressCollectionActivity.class,
				new Intent("COLLECTION")).setup().get();
		((EditText) form.findViewById(R.id.et_houseHoldPhone)).setText("13800000001");
		form.findViewById(R.id.btn_query_user).performClick();
		EditText owner = form.findViewById(R.id.et_houseHoldName);
		idleUntil(() -> owner.getText().length() > 0);
		assertEquals("Alice Owner", owner.getText().toString());

		form.findViewById(R.id.rl_deliveryType).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_alertdialog_list) != null);
		ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.lv_alertdialog_list);
		shadowOf(types).performItemClick(1);
		assertEquals("Post Parcel", ((TextView) form.findViewById(R.id.tv_deliveryType)).getText().toString());

		String no = String.valueOf(System.nanoTime() % 1000000000L);
		((EditText) form.findViewById(R.id.et_deliveryNo)).setText(no);
		form.findViewById(R.id.btn_submit).performClick();
		idleUntil(form::isFinishing);
		assertTrue(form.isFinishing());
		assertEquals("1", field("expressOrders", "expressNo", no, "stateId"));
		assertEquals("P1", field("expressOrders", "expressNo", no, "projectid"));
		assertEquals("ET2", field("expressOrders", "expressNo", no, "expressTypeId"));
	}

	@Test
	public void aScannedParcelNumberIsCheckedBeforeEntry() throws Exception {
		String known = "PP" + System.nanoTime();
		post("newTakeExpressOrder", "owerPhone=13800000001&owerName=Alice+Owner&projectId=P1&owerAddr=Room+101&expressNo="
				+ known + "&expressType=ET2&submitUserId=1003");
		// a number already entered for collection: the chooser says so and closes
		ExpressChooseItemActivity seen = Robolectric.buildActivity(ExpressChooseItemActivity.class, new Intent()
				.putExtra("EXPRESS_BANCODE", known).putExtra("IS_TIAOMA", true)).setup().get();
		android.widget.AdapterView<?> items = seen.findViewById(R.id.gridview);
		items.performItemClick(null, 1, 1);
		idleUntil(seen::isFinishing);
		assertTrue(seen.isFinishing());
		// a new number: the collection form opens with it
		ExpressChooseItemActivity fresh = Robolectric.buildActivity(ExpressChooseItemActivity.class, new Intent()
				.putExtra("EXPRESS_BANCODE", "77" + System.nanoTime()).putExtra("IS_TIAOMA", true)).setup().get();
		android.widget.AdapterView<?> items2 = fresh.findViewById(R.id.gridview);
		items2.performItemClick(null, 1, 1);
		idleUntil(() -> shadowOf(fresh).peekNextStartedActivity() != null);
		Intent form = shadowOf(fresh).getNextStartedActivity();
		assertEquals(NewExpressCollectionActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("COLLECTION", form.getAction());
	}

	@Test
	public void theCompanyTaskListShowsTheDownloadedInspectionTopics() throws Exception {
		QPIApplication.sharedPreferences.edit().putString("userId", "1001").putString("userAccount", "demo").commit();
		assertTrue(new TaskDownloadManager(app, null).downloadVerifyTopics());
		CompanyTaskActivity tasks = Robolectric.buildActivity(CompanyTaskActivity.class).setup().get();
		ListView lv = tasks.findViewById(R.id.listView);
		idleUntil(() -> lv.getAdapter().getCount() > 0);
		assertEquals("Quarterly company inspection", ((TextView) lv.getAdapter().getView(0, null, lv)
				.findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void aQuickCompanyRecordIsSavedAsATaskWithItsDetail() throws Exception {
		ProjectInfo project = new ProjectInfo();
		project.setProjectId("P1");
		project.setProjectName("North Park");
		Intent start = new Intent(app, CompanyTaskTempRecordActivity.class)
				.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project)
				.putExtra("COMPANY TASK ID EXTRA NAME", "CT1");
		CompanyTaskTempRecordActivity record = Robolectric.buildActivity(CompanyTaskTempRecordActivity.class, start)
				.setup().get();
		assertEquals("North Park", ((TextView) record.findViewById(R.id.tvProject)).getText().toString());
		// an item of the company task's standard, as the company sync stores it; the picker hands back its qpiId
		String qpiId = "Q" + System.nanoTime();
		ContentValues item = new ContentValues();
		item.put("qpiId", qpiId);
		item.put("qpiCode", "CT-01");
		item.put("domain", "Cleaning");
		item.put("category", "Lobby");
		item.put("score", "5");
		app.getContentResolver().insert(QPIPhoneProvider.QPI_LIST_URI, item);
		record.findViewById(R.id.btnSelectQpi).performClick();
		Intent picker = shadowOf(record).getNextStartedActivity();
		assertEquals(CompanyTaskQPIFilterCategoryActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(record).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("QPI SELECTED ID EXTRA NAME", qpiId));
		assertEquals("CT-01", ((TextView) record.findViewById(R.id.tvQpiCode)).getText().toString());
		String text = "Lobby floor wet " + System.nanoTime();
		((EditText) record.findViewById(R.id.etRecord)).setText(text);
		record.findViewById(R.id.btnTextRight).performClick();
		idleUntil(record::isFinishing);
		assertTrue(record.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		String taskId;
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, null,
				"record=?", new String[] {text}, null)) {
			assertTrue(c.moveToFirst());
			taskId = c.getString(c.getColumnIndex("serverTaskId"));
			assertEquals("2", c.getString(c.getColumnIndex("status"))); // a rectification record, as its type says
		}
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.TASK_URI, null,
				"serverTaskId=?", new String[] {taskId}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("CT1", c.getString(c.getColumnIndex("taskCompanyTaskId")));
			assertEquals(qpiId, c.getString(c.getColumnIndex("qpiId")));
		}
	}

	@Test
	public void documentCategoriesLeadToTheDocumentList() throws Exception {
		DocumentOnlineCategoryActivity top = Robolectric.buildActivity(DocumentOnlineCategoryActivity.class).setup().get();
		ListView categories = top.findViewById(R.id.lv_doc_category);
		idleUntil(() -> categories.getAdapter().getCount() == 2);
		assertEquals("Safety manuals", ((TextView) categories.getAdapter().getView(0, null, categories)
				.findViewById(R.id.tv_category_name)).getText().toString());
		// "Safety manuals" has a sub-category, so the next level opens
		shadowOf(categories).performItemClick(0);
		idleUntil(() -> shadowOf(top).peekNextStartedActivity() != null);
		Intent next = shadowOf(top).getNextStartedActivity();
		assertEquals(DocumentOnlineCategoryActivity.class.getName(), next.getComponent().getClassName());

		DocumentOnlineCategoryActivity second = Robolectric.buildActivity(DocumentOnlineCategoryActivity.class, next).setup().get();
		ListView sub = second.findViewById(R.id.lv_doc_category);
		idleUntil(() -> sub.getAdapter().getCount() == 1);
		// "Fire safety" has no sub-category: its documents open
		shadowOf(sub).performItemClick(0);
		idleUntil(() -> shadowOf(second).peekNextStartedActivity() != null);
		Intent docs = shadowOf(second).getNextStartedActivity();
		assertEquals(DocumentOnlineActivity.class.getName(), docs.getComponent().getClassName());

		DocumentOnlineActivity list = Robolectric.buildActivity(DocumentOnlineActivity.class, docs).setup().get();
		ListView lv = list.findViewById(R.id.lv_doc_list);
		idleUntil(() -> lv.getAdapter().getCount() == 1);
		assertEquals("Fire pump operating guide", ((TextView) lv.getAdapter().getView(0, null, lv)
				.findViewById(R.id.tv_doc_title)).getText().toString());
		// a document opens in the reader with the view parameters the server gives for it
		shadowOf(lv).performItemClick(0);
		Intent read = shadowOf(list).getNextStartedActivity();
		DocumentOnlineDetailActivity reader = Robolectric.buildActivity(DocumentOnlineDetailActivity.class, read).setup().get();
		BDocView page = reader.findViewById(R.id.dv_doc);
		idleUntil(() -> page.getChildCount() > 0);
		assertEquals("Fire pump operating guide (1/3)", ((TextView) page.getChildAt(0)).getText().toString());
	}

	/** A field of a record of the stub server's store (read over HTTP). */
	static String field(String list, String key, String value, String name) {
		try (InputStream in = new URL("http://127.0.0.1:5902/qpi/qpistub/store").openStream()) {
			JsonObject root = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			if (root.getAsJsonArray(list) != null) {
				for (JsonElement e : root.getAsJsonArray(list)) {
					if (value.equals(Store.str(e.getAsJsonObject(), key))) {
						return Store.str(e.getAsJsonObject(), name);
					}
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}
}
