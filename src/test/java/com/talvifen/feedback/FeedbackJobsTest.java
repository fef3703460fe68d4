package com.talvifen.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvifen.application.QPIApplication;
import com.talvifen.feedback.model.FeedbackOperation;
import com.talvifen.feedback.ui.FeedbackActivity;
import com.talvifen.feedback.ui.FeedbackRecordActivity;
import com.talvifen.feedback.ui.FeedbackRecordDetailActivity;
import com.talvifen.feedback.ui.MakeOrderActivity;
import com.talvifen.feedback.ui.ProblemTrackActivity;
import com.talvifen.feedback.util.FeedbackSyncer;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import device.Platform;
import qpistub.Main;
import qpistub.Store;

/**
 * Customer feedback against stubs/server (user demo, id 1001, who follows feedback order CRM1): the hub's sync
 * brings the followed order into the pending tab, handling it posts a record through rest/crmTaskInfo/dealwith, and a
 * record's detail fetches the repair order the feedback was turned into and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Main.start();
		Robolectric.buildContentProvider(QPIPhoneProvider.class).create(QPIPhoneProvider.PROVIDER_NAME);
		app = RuntimeEnvironment.getApplication();
		QPIApplication.context = app;
		QPIApplication.sharedPreferences = app.getSharedPreferences(QPIApplication.sharedPreferencesName, 0);
		QPIApplication.sharedPreferences.edit().putString("userId", "1001").putString("userAccount", "demo")
				.putString("userName", "Demo Inspector").commit();
	}

	private void syncOrders() throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		Set<String> ids = new FeedbackSyncer(app).downloadFeedbackOrders("", ops);
		app.getContentResolver().applyBatch(QPIPhoneProvider.PROVIDER_NAME, ops);
		assertTrue(ids.contains("CRM1"));
	}

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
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
		for (int i = 0; i < 50 && record == null; i++) {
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
}
