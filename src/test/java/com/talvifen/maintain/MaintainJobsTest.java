package com.talvifen.maintain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.maintain.ui.MaintainOnlineTaskActivity;
import com.talvifen.maintain.ui.ProblemTraceActivity;
import com.talvifen.maintain.ui.QPIMaintainActivity;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.task.RepairOrderSaver;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.util.concurrent.TimeUnit;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import qpistub.Main;

/**
 * The repair-order jobs against stubs/server (user demo, id 1001): a new order is saved and uploaded, the
 * sync brings the reference data and the orders down, an order is accepted and finished, and the task pool
 * lists the unassigned order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QPIApplication.class, shadows = ShadowSdkSandboxActivityAuthority.class)
public class MaintainJobsTest {

	private Application app;

	/**
	 * Robolectric's ShadowActivity answers getParent() from its own field, so a tab that the ActivityGroup hub
	 * starts through LocalActivityManager would see no parent: before the tab's onCreate, hand it the parent
	 * that Activity.attach stored.
	 */
	private final ActivityLifecycleCallback tabParent = (activity, stage) -> {
		Activity parent = ReflectionHelpers.getField(activity, "mParent");
		if (stage == Stage.PRE_ON_CREATE && parent != null) {
			Shadows.shadowOf(activity).setParent(parent);
		}
	};

	@Before
	public void setUp() throws Exception {
		Main.start();
		ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(tabParent);
		Robolectric.buildContentProvider(QPIPhoneProvider.class).create(QPIPhoneProvider.PROVIDER_NAME);
		app = RuntimeEnvironment.getApplication();
		QPIApplication.sharedPreferences.edit().putString("userId", "1001").putString("userAccount", "demo")
				.putString("userName", "Demo Inspector").putString("password", "demo123").commit();
	}

	@After
	public void tearDown() {
		ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(tabParent);
	}

	/** NewOrderActivity's save: RepairOrderSaver stores the order, MaintainSyncTool uploads it. */
	private String newOrder(String desc) throws Exception {
		RepairOrder order = new RepairOrder();
		order.setCateId("C1");
		order.setCategoryId("85");
		order.setProjectId("P1");
		order.setLocation("Hall 2");
		order.setTaskDesc(desc);
		String id = new RepairOrderSaver(app).saveRepairOrder(order, null, false);
		assertEquals(1, new MaintainSyncTool(app).uploadRepairOrders(id));
		return id;
	}

	private OrderFollow record(String orderId, String actionId, String state) {
		OrderFollow r = new OrderFollow();
		r.setRepairOrderId(orderId);
		r.setRecordId(AppUtils.generateUuid());
		r.setUserId("1001");
		r.setFollowId("1001");
		r.setActionId(actionId);
		r.setReceiptState(state);
		r.setRecordDesc("step " + actionId);
		return r;
	}

	@Test
	public void newOrderIsSavedAndUploaded() throws Exception {
		String id = newOrder("Light out in hall");
		RepairOrder onServer = new MaintainSyncTool(app).loadRepairOrders(id).get(0);
		assertEquals("Light out in hall", onServer.getTaskDesc());
		assertEquals("Plumbing", onServer.getCateName());
	}

	@Test
	public void syncBringsTheAcceptedOrderIntoThePendingTab() throws Exception {
		String id = newOrder("Door sticks");
		MaintainSyncTool tool = new MaintainSyncTool(app);
		assertEquals(1, tool.uploadRepairRecord(record(id, "2", "2")));
		// the hub's sync (MaintainOrderSyncTask): base data, uploads, reference data, orders, storehouse
		new MaintainOrderSyncTask(app, null).run();
		assertTrue(QPIApplication.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false));

		// the hub opens on its pending tab (ProblemTraceActivity)
		QPIMaintainActivity hub = Robolectric.buildActivity(QPIMaintainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		Activity tab = hub.getLocalActivityManager().getCurrentActivity();
		assertTrue(tab instanceof ProblemTraceActivity);
		assertTrue(idleThenList(tab).getAdapter().getCount() >= 1);
	}

	/** Lets the screen's AsyncTasks (real threads in Robolectric's paused looper mode) finish, then returns its list. */
	private static ListView idleThenList(Activity a) throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		return ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
	}

	@Test
	public void orderIsAcceptedThenFinished() throws Exception {
		String id = newOrder("Tap drips");
		MaintainSyncTool tool = new MaintainSyncTool(app);
		assertEquals(1, tool.uploadRepairRecord(record(id, "2", "2")));
		assertEquals("In repair", tool.loadRepairOrders(id).get(0).getDefinitionName());
		assertEquals(1, tool.uploadRepairRecord(record(id, "4", "3")));
		assertEquals("3", tool.loadRepairOrders(id).get(0).getReceiptState());
		assertEquals(2, tool.loadRepairRecords(id).size());
	}

	@Test
	public void taskPoolListsTheUnassignedOrder() throws Exception {
		QPIApplication.sharedPreferences.edit().putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, true).commit();
		Intent intent = new Intent(app, MaintainOnlineTaskActivity.class).setAction(MaintainOnlineTaskActivity.ACTION_TASK_POOL);
		MaintainOnlineTaskActivity pool = Robolectric.buildActivity(MaintainOnlineTaskActivity.class, intent).setup().get();
		assertTrue(idleThenList(pool).getAdapter().getCount() >= 1);
	}
}
