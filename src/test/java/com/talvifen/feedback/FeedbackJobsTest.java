package com.talvifen.feedback;

import static com.talvifen.JobsFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvifen.JobsFixture;
import com.talvifen.feedback.model.FeedbackOperation;
import com.talvifen.feedback.ui.CloseFeedbackActivity;
import com.talvifen.feedback.ui.DoneFeedbackActivity;
import com.talvifen.feedback.ui.FeedbackActivity;
import com.talvifen.feedback.ui.FeedbackRecordActivity;
import com.talvifen.feedback.ui.FeedbackRecordDetailActivity;
import com.talvifen.feedback.ui.FeedbackStartOrderActivity;
import com.talvifen.feedback.ui.MakeOrderActivity;
import com.talvifen.feedback.ui.NewRepairOrderActivity;
import com.talvifen.feedback.ui.ProblemTrackActivity;
import com.talvifen.feedback.util.FeedbackSyncTask;
import com.talvifen.feedback.util.FeedbackSyncer;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.model.Cate;
import com.talvifen.model.UserInfo2;
import com.talvifen.maintain.ui.OrderDetailActivity;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.Platform;
import qpistub.Main;
import qpistub.Store;

/**
 * Customer feedback against stubs/server (user demo, id 1001, who follows feedback order CRM1): the hub's sync
 * brings the followed order into the pending tab, handling it posts a record through rest/crmTaskInfo/dealwith, turning
 * it into a repair order uploads that order linked to it, and a record's detail fetches the repair order the feedback
 * was turned into and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Main.stop(); // each test starts from the data file: turning CRM1 into a repair order changes it
		app = JobsFixture.signIn("1001", "demo", "Demo Inspector", "demo123");
	}

	private void syncOrders() throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		Set<String> ids = new FeedbackSyncer(app).downloadFeedbackOrders("", ops);
		app.getContentResolver().applyBatch(QPIPhoneProvider.PROVIDER_NAME, ops);
		assertTrue(ids.contains("CRM1"));
	}

	@Test
	public void hubShowsTheFollowedOrderAfterSync() throws Exception {
		syncOrders();
		Platform.allowChildActivities(); // the hub hosts its tabs with LocalActivityManager
		FeedbackActivity hub = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		Activity tab = hub.getLocalActivityManager().getCurrentActivity();
		assertTrue(tab instanceof ProblemTrackActivity);
		idle();
		ListView list = ((PullToRefreshListView) tab.findViewById(R.id.listView)).getRefreshableView();
		assertEquals(1, list.getAdapter().getCount());
		// the order's row holds its buttons (Treat …); the screen shows none of them above the list
		assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.btnTreat));
		assertNull(tab.findViewById(R.id.btnTreat));
	}

	@Test
	public void handlingAnOrderPostsItsRecord() throws Exception {
		syncOrders();
		// the order's screen lists its records and offers the operations of its state
		Intent open = new Intent(app, FeedbackRecordActivity.class).putExtra("orderId", "CRM1");
		FeedbackRecordActivity order = Robolectric.buildActivity(FeedbackRecordActivity.class, open).setup().get();
		idle();
		assertTrue(((ViewGroup) order.findViewById(R.id.record_layout)).getChildCount() >= 1);
		order.findViewById(R.id.tvOper1).performClick();
		Intent intent = shadowOf(order).getNextStartedActivity();
		assertEquals(MakeOrderActivity.class.getName(), intent.getComponent().getClassName());

		MakeOrderActivity screen = Robolectric.buildActivity(MakeOrderActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.tvRecord)).setText("Pump mounts tightened");
		screen.findViewById(R.id.btnTextRight).performClick();
		idle();
		assertTrue(screen.isFinishing());

		JsonObject record = null;
		for (int i = 0; i < 200 && record == null; i++) {
			record = one("crmRecords", "recordDesc", "Pump mounts tightened");
			Thread.sleep(100);
		}
		assertEquals("CRM1", Store.str(record, "taskId"));
		FeedbackOperation handled = (FeedbackOperation) intent.getSerializableExtra("operation");
		assertEquals(String.valueOf(handled.getOperationId()), Store.str(record, "operate"));
	}

	@Test
	public void recordDetailFetchesAndOpensTheLinkedRepairOrder() throws Exception {
		syncOrders();
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		new FeedbackSyncer(app).downloadFeedbackRecords(Collections.singleton("CRM1"), ops);
		app.getContentResolver().applyBatch(QPIPhoneProvider.PROVIDER_NAME, ops);
		Intent intent = new Intent(app, FeedbackRecordDetailActivity.class).putExtra("recordId", "CRR3");
		FeedbackRecordDetailActivity detail = Robolectric.buildActivity(FeedbackRecordDetailActivity.class, intent).setup().get();
		idle();
		detail.onBtnRightClicked(detail.findViewById(R.id.btnRight)); // fetch the order that is not stored yet
		idle();
		assertEquals("WX00001", ((TextView) detail.findViewById(R.id.tvRepairOrder)).getText().toString());
		detail.findViewById(R.id.repairOrderLayout).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("R-POOL-1", next.getStringExtra("repairOrderId"));
	}

	/** An order turned into a repair order, opened before its records are on the phone, fetches that repair order too. */
	@Test
	public void orderWithoutStoredRecordsFetchesItsRepairOrder() throws Exception {
		Main.start().store.one("crmTasks", "recordId", "CRM1").addProperty("mtainTaskId", "R-POOL-1");
		syncOrders();
		Robolectric.buildActivity(FeedbackRecordActivity.class,
				new Intent(app, FeedbackRecordActivity.class).putExtra("orderId", "CRM1")).setup();
		idle();
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, null, "repairOrderId=?", new String[] {"R-POOL-1"}, null)) {
			assertTrue(c.moveToFirst());
		}
	}

	@Test
	public void orderIsTurnedIntoARepairOrder() throws Exception {
		syncOrders();
		new MaintainOrderSyncTask(app, null).run(); // the services, categories and repair users the form offers
		Intent open = new Intent(app, FeedbackRecordActivity.class).putExtra("orderId", "CRM1");
		FeedbackRecordActivity order = Robolectric.buildActivity(FeedbackRecordActivity.class, open).setup().get();
		idle();
		// state 1 with canOrder: the fifth operation (6, to a repair order) is the last one behind "more"
		order.findViewById(R.id.tvOper4).performClick();
		ListView more = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_dialog);
		int last = more.getAdapter().getCount() - 1;
		more.performItemClick(more.getAdapter().getView(last, null, more), last, last);
		Intent intent = shadowOf(order).getNextStartedActivity();
		assertEquals(NewRepairOrderActivity.class.getName(), intent.getComponent().getClassName());

		NewRepairOrderActivity form = Robolectric.buildActivity(NewRepairOrderActivity.class, intent).setup().get();
		idle();
		// the pickers' results: a category (CateOneActivity) and the repairer to follow (FollowActivity)
		Cate cate = new Cate();
		cate.setCateId("C1");
		cate.setCateName("Plumbing");
		picked(form, R.id.cateLayout, new Intent().putExtra("cate", cate));
		UserInfo2 tech = new UserInfo2();
		tech.setUserId("1002");
		tech.setUserName("Field Technician");
		tech.setUserType("2");
		picked(form, R.id.llIsFollow, new Intent().putExtra("user", tech));
		((EditText) form.findViewById(R.id.etTaskDesc)).setText("Pump room noise, check mounts");
		form.findViewById(R.id.btnTextRight).performClick();
		idle();
		assertTrue(form.isFinishing());

		JsonObject repair = null;
		for (int i = 0; i < 200 && repair == null; i++) {
			repair = one("repairOrders", "taskDesc", "Pump room noise, check mounts");
			Thread.sleep(100);
		}
		assertEquals("CRM1", Store.str(repair, "verificationId")); // linked to the feedback
		assertEquals("1002", Store.str(repair, "currid"));
		String repairId = Store.str(repair, "receiptsId");
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null, "feedbackOrderId=?", new String[] {"CRM1"}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(repairId, c.getString(c.getColumnIndex("repairOrderId")));
		}
		JsonObject toOrder = null; // then the feedback's record of it
		for (int i = 0; i < 200 && toOrder == null; i++) {
			toOrder = one("crmRecords", "mtainTaskId", repairId);
			Thread.sleep(100);
		}
		assertEquals("CRM1", Store.str(toOrder, "taskId"));
		assertEquals("6", Store.str(toOrder, "operate"));
	}

	@Test
	public void theOrderDetailShowsTheOrdersFeedbackType() throws Exception {
		syncOrders(); // CRM1: classify Noise, feedback type 0
		Intent open = new Intent(app, FeedbackStartOrderActivity.class).putExtra("orderId", "CRM1");
		FeedbackStartOrderActivity detail = Robolectric.buildActivity(FeedbackStartOrderActivity.class, open).setup().get();
		idle();
		assertEquals("Noise", ((TextView) detail.findViewById(R.id.tvFeedbackClassify)).getText().toString());
		assertEquals("0", ((TextView) detail.findViewById(R.id.tvFeedbackType)).getText().toString());
	}

	@Test
	public void theClosedListStopsListeningOnceDestroyed() throws Exception {
		assertFalse(listensAfterDestroy(CloseFeedbackActivity.class));
	}

	@Test
	public void theFinishedListStopsListeningOnceDestroyed() throws Exception {
		assertFalse(listensAfterDestroy(DoneFeedbackActivity.class));
	}

	/** Whether a list screen, resumed twice and destroyed, still takes the feedback broadcasts. */
	private boolean listensAfterDestroy(Class<? extends Activity> screen) {
		Robolectric.buildActivity(screen).setup().pause().resume().destroy();
		return shadowOf(app).hasReceiverForIntent(new Intent("recieve_feedback_deal"));
	}

	private static void picked(Activity form, int row, Intent result) {
		form.findViewById(row).performClick();
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, result);
	}

	/** A record of the stub server's store (read over HTTP, so a server started by another process also works). */
	public static JsonObject one(String list, String key, String value) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:5902/qpi/qpistub/store").openStream()) {
			JsonObject root = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			for (JsonElement e : root.getAsJsonArray(list)) {
				if (value.equals(Store.str(e.getAsJsonObject(), key))) {
					return e.getAsJsonObject();
				}
			}
		}
		return null;
	}

	/** A completed order (CRM2, finished by tech) loaded again is updated in the row the first load stored for the user. */
	@Test
	public void completedOrderLoadedAgainIsUpdated() throws Exception {
		new FeedbackSyncer(app).loadCompletedOrders(FeedbackSyncTask.TaskType.DONE_FEEDBACK);
		ContentValues stale = new ContentValues();
		stale.put("currName", "stale");
		app.getContentResolver().update(QPIPhoneProvider.FEEDBACK_ORDER_URI, stale, "feedbackOrderId=?", new String[] {"CRM2"});
		new FeedbackSyncer(app).loadCompletedOrders(FeedbackSyncTask.TaskType.DONE_FEEDBACK);
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null, "feedbackOrderId=?", new String[] {"CRM2"}, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Field Technician", c.getString(c.getColumnIndex("currName")));
		}
	}
}
