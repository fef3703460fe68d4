package com.talvifen.maintain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvifen.JobsFixture;
import com.talvifen.maintain.ui.AutoFormActivity;
import com.talvifen.maintain.ui.ChooseCateActivity;
import com.talvifen.maintain.ui.DraftActivity;
import com.talvifen.maintain.ui.FollowActivity;
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.maintain.ui.OrderDetailActivity;
import com.talvifen.maintain.ui.OrderFinishActivity;
import com.talvifen.maintain.ui.OrderSourceTypeActivity;
import com.talvifen.model.Cate;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.StoreGoodInfor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import qpistub.Server;
import qpistub.Store;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.maintain.ui.MaintainOnlineTaskActivity;
import com.talvifen.maintain.ui.ProblemTraceActivity;
import com.talvifen.maintain.ui.QPIMaintainActivity;
import com.talvifen.maintain.ui.RecordDetailActivity;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import qpistub.Main;

/**
 * The repair-order jobs against stubs/server (user demo, id 1001): a new order is saved and uploaded (or kept as a
 * draft), the sync brings the reference data and the orders down, an order is accepted and finished, and the task
 * pool lists the unassigned order.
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
		ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(tabParent);
		app = JobsFixture.signIn("1001", "demo", "Demo Inspector", "demo123");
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

	/** NewOrderActivity: pickers' results (project, range, order source through its picker), then its save button. */
	@Test
	public void newOrderIsSavedAndUploaded() throws Exception {
		NewOrderActivity form = Robolectric.buildActivity(NewOrderActivity.class).setup().get();
		settle(() -> false, 5);
		ShadowActivity screen = Shadows.shadowOf(form);
		Intent pick = picked(form, R.id.sourceLayout);
		OrderSourceTypeActivity sources = Robolectric.buildActivity(OrderSourceTypeActivity.class, pick).setup().get();
		ListView list = sources.findViewById(R.id.listView);
		list.performItemClick(null, 0, 0); // "Customer call"
		screen.receiveResult(pick, Shadows.shadowOf(sources).getResultCode(), Shadows.shadowOf(sources).getResultIntent());

		ProjectInfo project = new ProjectInfo();
		project.setProjectId("P1");
		project.setProjectName("North Park");
		screen.receiveResult(picked(form, R.id.llProjectName), Activity.RESULT_OK,
				new Intent().putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project));
		Cate cate = new Cate();
		cate.setCateId("C1");
		cate.setCateName("Plumbing");
		screen.receiveResult(picked(form, R.id.cateLayout), Activity.RESULT_OK, new Intent().putExtra("cate", cate));

		((EditText) form.findViewById(R.id.etDetailLocation)).setText("Hall 2");
		((EditText) form.findViewById(R.id.etTaskDesc)).setText("Light out in hall");
		((EditText) form.findViewById(R.id.etConPhone)).setText("13800000000");
		ReflectionHelpers.setStaticField(AppUtils.class, "lastClickTime", 0L);
		form.findViewById(R.id.btnTextRight).performClick();

		JsonObject onServer = settle(() -> serverOrder("Light out in hall"), 150);
		assertEquals("Customer call", Store.str(onServer, "orderSource"));
		assertEquals("C1", Store.str(onServer, "cateId"));
		assertEquals("P1", Store.str(onServer, "projectId"));
		// a customer's call checks the "Private indoor" radio, whose text names data.json's service 86
		assertEquals("86", Store.str(onServer, "categoryId"));
		assertEquals("1001", Store.str(onServer, "ownerid")); // its maker owns it, as the phone's row says

		// the draft button keeps an order on the phone; the hub's draft tab (DraftActivity) lists it
		NewOrderActivity draft = Robolectric.buildActivity(NewOrderActivity.class).setup().get();
		settle(() -> false, 5);
		((EditText) draft.findViewById(R.id.etTaskDesc)).setText("Tap drips");
		draft.findViewById(R.id.btnTextMid).performClick();
		settle(draft::isFinishing, 50);
		QPIMaintainActivity hub = Robolectric.buildActivity(QPIMaintainActivity.class).setup().get();
		hub.findViewById(R.id.draft_layout).performClick();
		Activity drafts = hub.getLocalActivityManager().getCurrentActivity();
		assertTrue(drafts instanceof DraftActivity);
		assertEquals(1, idleThenList(drafts).getAdapter().getCount());
	}

	/** A stored customer's order for a public area opens with that service and its range. */
	@Test
	public void storedCustomerOrderKeepsItsServiceAndRange() throws Exception {
		RepairOrder order = new RepairOrder();
		order.setOrderSource("Customer call");
		order.setCategoryId("85");
		order.setCategoryName("Public area");
		order.setCateId("C1");
		order.setCateName("Plumbing");
		order.setProjectId("P1");
		String id = new RepairOrderSaver(app).saveRepairOrder(order, null, false);
		NewOrderActivity form = Robolectric.buildActivity(NewOrderActivity.class,
				new Intent(app, NewOrderActivity.class).putExtra("repairOrderId", id)).setup().get();
		settle(() -> false, 5);
		assertTrue(((android.widget.RadioButton) form.findViewById(R.id.rbtnServicePublicArea)).isChecked());
		assertEquals("Plumbing", ((TextView) form.findViewById(R.id.tvCate)).getText().toString());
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

	/** The hub's "Task send out" tab: its major filter lists the categories of the orders demo sent on; one picked narrows the list. */
	@Test
	public void taskSendOutMajorFilterNarrowsTheList() throws Exception {
		majorFilterNarrows(R.id.task_send_out_layout, "1002", "2", "2", 0);
	}

	/** The hub's pending tab: its major filter lists demo's orders' categories; one picked narrows the list, "all" widens it again. */
	@Test
	public void problemTraceMajorFilterNarrowsTheList() throws Exception {
		Activity pending = majorFilterNarrows(R.id.problem_trace_layout, "1001", "2", "2", 0);
		pickMajor(pending, app.getString(R.string.all_cate));
		ListView list = ((PullToRefreshListView) pending.findViewById(R.id.listView)).getRefreshableView();
		JobsFixture.waitFor(() -> list.getAdapter().getCount() == 2);
	}

	/** The hub's "dispose order" tab (orders demo passed on, in a main-activity state): its major filter narrows the list. */
	@Test
	public void disposeOrderMajorFilterNarrowsTheList() throws Exception {
		majorFilterNarrows(R.id.dispose_order_other_layout, "1002", "3", "", 0);
	}

	/** The hub's "done by others" tab (orders demo passed on, now in state 4): its major filter narrows the list. */
	@Test
	public void doneRepairOtherMajorFilterNarrowsTheList() throws Exception {
		majorFilterNarrows(R.id.done_repair_other_layout, "1002", "4", "", 0);
	}

	/** The hub's draft tab (demo's orders with status 4): its major filter narrows the list. */
	@Test
	public void draftMajorFilterNarrowsTheList() throws Exception {
		majorFilterNarrows(R.id.draft_layout, "", "0", "2,10", 4);
	}

	/** The hub's done tab (demo's orders in a main-activity state): its major filter narrows the list. */
	@Test
	public void doneOrderMajorFilterNarrowsTheList() throws Exception {
		majorFilterNarrows(R.id.done_task_layout, "1001", "3", "", 0);
	}

	/** The hub's to-be-evaluated tab (demo's orders in state 3): its list's categories reach its major filter. */
	@Test
	public void expectedMajorFilterListsTheCategories() throws Exception {
		Activity expected = hubTab(R.id.to_be_expected_layout, "1001", "3", "9", 0);
		assertTrue(settle(() -> String.valueOf((Object) ReflectionHelpers.getField(expected, "mMajorList")).contains("Plumbing"), 150));
	}

	/** {@link #hubTab}, then Plumbing picked from the tab's major filter leaves one order in its list. */
	private Activity majorFilterNarrows(int tabLayout, String currId, String state, String subAction, int status) throws Exception {
		Activity tab = hubTab(tabLayout, currId, state, subAction, status);
		ListView list = ((PullToRefreshListView) tab.findViewById(R.id.listView)).getRefreshableView();
		pickMajor(tab, "Plumbing");
		JobsFixture.waitFor(() -> list.getAdapter().getCount() == 1);
		return tab;
	}

	/**
	 * Two orders on the phone, Plumbing and Electric, owned and held by demo (1001), followed by currId, in the state
	 * (with its subAction) and status given; the hub's tab opened lists them.
	 */
	private Activity hubTab(int tabLayout, String currId, String state, String subAction, int status) throws Exception {
		android.content.ContentValues definition = new android.content.ContentValues();
		definition.put("definitionId", state);
		definition.put("subAction", subAction);
		app.getContentResolver().insert(com.talvifen.provider.QPIPhoneProvider.DEFINITION_URI, definition);
		for (String cate : new String[] {"Plumbing", "Electric"}) {
			android.content.ContentValues order = new android.content.ContentValues();
			order.put("repairOrderId", "O-" + cate);
			order.put("cateName", cate);
			order.put("projectName", "North Park");
			order.put("currId", currId);
			order.put("currUserId", "1001");
			order.put("ownerId", "1001");
			order.put("receiptState", state);
			order.put("status", status);
			order.put("submitDate", "2026-01-05 09:00:00");
			app.getContentResolver().insert(com.talvifen.provider.QPIPhoneProvider.REPAIR_ORDER_URI, order);
		}
		// the maintain sync held as running, so the hub starts none that would outlive the test
		QPIApplication.sharedPreferences.edit().putBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", true).commit();
		QPIMaintainActivity hub = Robolectric.buildActivity(QPIMaintainActivity.class).setup().get();
		hub.findViewById(tabLayout).performClick();
		Activity tab = hub.getLocalActivityManager().getCurrentActivity();
		ListView list = idleThenList(tab);
		assertEquals(2, list.getAdapter().getCount());
		return tab;
	}

	/** Opens the tab's major filter once its values hold {@code value}, and taps that row. */
	private static void pickMajor(Activity tab, String value) throws Exception {
		assertTrue(settle(() -> {
			List<String> values = ReflectionHelpers.getField(tab, "mMajorList");
			return values != null && values.contains(value);
		}, 150));
		tab.findViewById(R.id.major_layout).performClick();
		int row = ((List<String>) ReflectionHelpers.getField(tab, "mMajorList")).indexOf(value);
		((ListView) tab.findViewById(R.id.contentListView)).performItemClick(null, row, row);
	}

	/** Lets the screen's AsyncTasks (real threads in Robolectric's paused looper mode) fill its list, then returns it. */
	private static ListView idleThenList(Activity a) throws Exception {
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
		settle(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 150);
		return list;
	}

	/**
	 * OrderDetailActivity → "Accept" → AutoFormActivity's submit uploads the record; back on the detail, "Transfer"
	 * → AutoFormActivity whose next-holder row opens the follower picker (FollowActivity, users by their professions
	 * and service categories) → tech holds the order; tech accepts it, then "Finish" → OrderFinishActivity with a
	 * service from the project's categories (ChooseCateActivity's second level, then its third), a material
	 * (ChooseMaterialActivity's result) and a signature (SignActivity's path) → its submit uploads the finishing
	 * record and the signature's info; the records keep a number as isTimeoutComplete.
	 */
	@Test
	public void orderIsAcceptedThenFinished() throws Exception {
		String id = newOrder("Tap drips");
		new MaintainOrderSyncTask(app, null).run();
		ActivityController<OrderDetailActivity> detailCtl = accept(id, "On my way");
		OrderDetailActivity detail = detailCtl.get();
		TextView transfer = detail.findViewById(R.id.tvOper2);
		assertEquals("Transfer", transfer.getText().toString());
		transfer.performClick();
		Intent formIntent = Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
		AutoFormActivity form = Robolectric.buildActivity(AutoFormActivity.class, formIntent).setup().get();
		assertTrue(settle(() -> form.findViewById(R.id.llIsFollow).getVisibility() == View.VISIBLE, 50));
		Intent pick = picked(form, R.id.llIsFollow);
		FollowActivity followers = Robolectric.buildActivity(FollowActivity.class, pick).setup().get();
		List<UserInfo2> users = ReflectionHelpers.getField(followers, "mUsers");
		assertTrue(settle(() -> users.stream().anyMatch(u -> "1002".equals(u.getUserId())), 150));
		int tech = users.indexOf(users.stream().filter(u -> "1002".equals(u.getUserId())).findFirst().get());
		((ListView) followers.findViewById(R.id.followList)).performItemClick(null, tech, tech);
		Shadows.shadowOf(form).receiveResult(pick, Shadows.shadowOf(followers).getResultCode(), Shadows.shadowOf(followers).getResultIntent());
		((EditText) form.findViewById(R.id.etRecordDesc)).setText("Over to tech");
		ReflectionHelpers.setStaticField(AppUtils.class, "lastClickTime", 0L);
		form.findViewById(R.id.btnTextRight).performClick();
		settle(form::isFinishing, 150);
		assertNotNull(settle(() -> serverRecord(id, "6"), 150));
		assertEquals("1002", Store.str(server("repairOrders", o -> id.equals(Store.str(o, "receiptsId"))), "currid"));

		app = JobsFixture.signIn("1002", "tech", "Field Technician", "tech123");
		new MaintainOrderSyncTask(app, null).run();
		detailCtl = accept(id, "Taking over");
		detail = detailCtl.get();
		TextView finishOper = detail.findViewById(R.id.tvOper1);
		finishOper.performClick();
		Intent finishIntent = Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
		OrderFinishActivity finish = Robolectric.buildActivity(OrderFinishActivity.class, finishIntent).setup().get();
		settle(() -> false, 5);
		ShadowActivity finishScreen = Shadows.shadowOf(finish);
		Intent pickCates = picked(finish, R.id.view_service_add);
		ChooseCateActivity cates = Robolectric.buildActivity(ChooseCateActivity.class, pickCates).setup().get();
		ListView second = cates.findViewById(R.id.secondList);
		assertTrue(settle(() -> second.getAdapter().getCount() > 0, 150)); // Taps, the project's second level
		second.getAdapter().getView(0, null, second).performClick();
		Intent pickThird = Shadows.shadowOf(cates).getNextStartedActivityForResult().intent;
		ChooseCateActivity thirds = Robolectric.buildActivity(ChooseCateActivity.class, pickThird).setup().get();
		ListView third = thirds.findViewById(R.id.secondList);
		assertTrue(settle(() -> third.getAdapter().getCount() > 0, 150)); // Tap washer
		third.getAdapter().getView(0, null, third).performClick();
		thirds.findViewById(R.id.btnTextRight).performClick();
		Shadows.shadowOf(cates).receiveResult(pickThird, Shadows.shadowOf(thirds).getResultCode(), Shadows.shadowOf(thirds).getResultIntent());
		finishScreen.receiveResult(pickCates, Shadows.shadowOf(cates).getResultCode(), parcelled(Shadows.shadowOf(cates).getResultIntent()));
		int stock = Integer.parseInt(Store.str(server("projectGoods", g -> "SG1".equals(Store.str(g, "srgId"))), "number"));
		StoreGoodInfor good = new StoreGoodInfor();
		good.setGoodId("G1");
		good.setGoodName("Washer");
		good.setPrice("2.50");
		finishScreen.receiveResult(picked(finish, R.id.view_material_add), Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra("selectGoods", new ArrayList<>(List.of(good))));
		File sign = new File(app.getCacheDir(), "sign.png");
		Files.write(sign.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		finishScreen.receiveResult(picked(finish, R.id.view_sign), Activity.RESULT_OK,
				new Intent().putExtra("path", sign.getPath()));
		((EditText) finish.findViewById(R.id.etRecord)).setText("Washer replaced");
		((EditText) finish.findViewById(R.id.et_service_time_actual)).setText("60");
		finish.findViewById(R.id.btnTextRight).performClick();

		JsonObject finished = settle(() -> serverRecord(id, "4"), 150);
		assertEquals("Washer replaced", Store.str(finished, "recordDesc"));
		assertEquals("G1:1", Store.str(finished, "stockConsume"));
		assertEquals(String.valueOf(stock - 1), Store.str(server("projectGoods", g -> "SG1".equals(Store.str(g, "srgId"))), "number"));
		assertEquals("C111", Store.str(finished, "thirdCateId"));
		assertEquals("3", Store.str(server("repairOrders", o -> id.equals(Store.str(o, "receiptsId"))), "receiptState"));
		String recordId = Store.str(finished, "recordId");
		assertNotNull(settle(() -> server("attachments", a -> recordId.equals(Store.str(a, "recordId"))
				&& Store.str(a, "path").contains("uploadMtainSignFileInfoTI")), 150));
		// the records download with a number where the app parses one, though the app posts some blank
		assertNull(server("repairRecords", o -> id.equals(Store.str(o, "receiptsId")) && !Store.str(o, "isTimeoutComplete").matches("\\d+")));
	}

	/** The finish screen's material sync: the goods taken out for the order reach the shown list with its adapter's notice. */
	@Test
	public void materialSyncChangesTheListOnlyWithItsNotice() throws Exception {
		Main.start().store.put("outInventoryRecords", null, Store.rec("taskId", "O70", "sgId", "G1", "sgName", "Washer", "numbers", "2"));
		android.content.ContentValues good = new android.content.ContentValues();
		good.put("goodId", "G1");
		good.put("goodName", "Washer");
		app.getContentResolver().insert(com.talvifen.provider.QPIPhoneProvider.STORE_INVENTORY_GOOD_URI, good);
		RepairOrder order = new RepairOrder();
		order.setRepairOrderId("O70");
		com.talvifen.model.ActionInfo action = new com.talvifen.model.ActionInfo();
		action.setResultStatus("3");
		OrderFinishActivity finish = Robolectric.buildActivity(OrderFinishActivity.class,
				new Intent(app, OrderFinishActivity.class).putExtra("repairOrder", order).putExtra("action", action)).setup().get();
		settle(() -> false, 5);
		ListView list = finish.findViewById(R.id.list_material);
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the fetch ends before its result is posted
		finish.findViewById(R.id.view_material_sync).performClick();
		assertEquals(list.getCount(), list.getAdapter().getCount()); // what the list holds, as its adapter says
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
	}

	/** The finish screen opens with the order's saved repair materials: they reach the bound list with its adapter's notice. */
	@Test
	public void savedRepairMaterialsReachTheListWithItsNotice() throws Exception {
		insert(com.talvifen.provider.QPIPhoneProvider.STORE_GOOD_ORDER_URI, "taskId", "O77", "userId", "1001",
				"goodsInfo", "[{\"goodId\":\"G1\",\"number\":\"2\",\"srgId\":\"SG1\",\"houseId\":\"H1\"}]");
		insert(com.talvifen.provider.QPIPhoneProvider.STORE_PROJECT_GOOD_URI, "srgId", "SG1", "goodId", "G1", "price", "3.00", "storeId", "H1", "storeName", "North Store");
		insert(com.talvifen.provider.QPIPhoneProvider.STORE_INVENTORY_GOOD_URI, "goodId", "G1", "goodName", "Bulb");
		RepairOrder order = new RepairOrder();
		order.setRepairOrderId("O77");
		order.setRepairMaterial("1");
		com.talvifen.model.ActionInfo action = new com.talvifen.model.ActionInfo();
		action.setResultStatus("3");
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the load ends before its result is posted
		OrderFinishActivity finish = Robolectric.buildActivity(OrderFinishActivity.class,
				new Intent(app, OrderFinishActivity.class).putExtra("repairOrder", order).putExtra("action", action)).create().get();
		ListView list = finish.findViewById(R.id.list_repair_material);
		assertEquals(list.getCount(), list.getAdapter().getCount()); // what the list holds, as its adapter says
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
	}

	/** A picked material's quantity raised on the finish screen: the total follows its price (2 × 2.50). */
	@Test
	public void materialQuantityChangesTheTotal() throws Exception {
		OrderFinishActivity finish = finishScreen("O81");
		StoreGoodInfor good = new StoreGoodInfor();
		good.setGoodId("G1");
		good.setPrice("2.50");
		Shadows.shadowOf(finish).receiveResult(picked(finish, R.id.view_material_add), Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra("selectGoods", new ArrayList<>(List.of(good))));
		ListView list = finish.findViewById(R.id.list_material);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_add).performClick();
		assertEquals("¥5.00", ((TextView) finish.findViewById(R.id.tv_bill_money)).getText().toString());
	}

	/** Store materials picked after repair materials: the total keeps both (3.00 + 2.50). */
	@Test
	public void storeMaterialsKeepTheRepairMaterialsPrice() throws Exception {
		OrderFinishActivity finish = finishScreen("O84");
		StoreGoodInfor repair = new StoreGoodInfor();
		repair.setSrgId("SG1");
		repair.setPrice("3.00");
		StoreGoodInfor good = new StoreGoodInfor();
		good.setGoodId("G1");
		good.setPrice("2.50");
		Shadows.shadowOf(finish).receiveResult(picked(finish, R.id.view_repair_material_add), Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra("selectGoods", new ArrayList<>(List.of(repair))));
		Shadows.shadowOf(finish).receiveResult(picked(finish, R.id.view_material_add), Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra("selectGoods", new ArrayList<>(List.of(good))));
		assertEquals("¥5.50", ((TextView) finish.findViewById(R.id.tv_bill_money)).getText().toString());
	}

	/** OrderFinishActivity opened for the order as its detail's "Finish" opens it. */
	private OrderFinishActivity finishScreen(String id) {
		RepairOrder order = new RepairOrder();
		order.setRepairOrderId(id);
		com.talvifen.model.ActionInfo action = new com.talvifen.model.ActionInfo();
		action.setResultStatus("3");
		return Robolectric.buildActivity(OrderFinishActivity.class,
				new Intent(app, OrderFinishActivity.class).putExtra("repairOrder", order).putExtra("action", action)).setup().get();
	}

	private void insert(android.net.Uri uri, String... pairs) {
		android.content.ContentValues values = new android.content.ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		app.getContentResolver().insert(uri, values);
	}

	/** OrderDetailActivity → its first action, "Accept" → AutoFormActivity's submit uploads the record; the detail then shows "Finish". */
	private ActivityController<OrderDetailActivity> accept(String id, String desc) throws Exception {
		// opened as the hub's lists open it (ProblemTraceActivity): without a project, so the order's own reaches the follower picker
		Intent open = new Intent(app, OrderDetailActivity.class).putExtra("repairOrderId", id);
		ActivityController<OrderDetailActivity> detailCtl = Robolectric.buildActivity(OrderDetailActivity.class, open).setup();
		OrderDetailActivity detail = detailCtl.get();
		TextView oper = detail.findViewById(R.id.tvOper1);
		assertTrue(settle(() -> "Accept".contentEquals(oper.getText()) && oper.getVisibility() == View.VISIBLE, 150));

		oper.performClick();
		Intent formIntent = Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
		AutoFormActivity form = Robolectric.buildActivity(AutoFormActivity.class, formIntent).setup().get();
		settle(() -> false, 5);
		((EditText) form.findViewById(R.id.etRecordDesc)).setText(desc);
		ReflectionHelpers.setStaticField(AppUtils.class, "lastClickTime", 0L);
		form.findViewById(R.id.btnTextRight).performClick();
		settle(form::isFinishing, 150);
		JsonObject accepted = settle(() -> server("repairRecords", o -> id.equals(Store.str(o, "receiptsId")) && desc.equals(Store.str(o, "recordDesc"))), 150);
		assertEquals("2", Store.str(accepted, "subActionId"));
		assertEquals("2", Store.str(server("repairOrders", o -> id.equals(Store.str(o, "receiptsId"))), "receiptState"));

		Shadows.shadowOf(detail).receiveResult(formIntent, Shadows.shadowOf(form).getResultCode(), Shadows.shadowOf(form).getResultIntent());
		detailCtl.pause().resume();
		assertTrue(settle(() -> "Finish".contentEquals(oper.getText()) && oper.getVisibility() == View.VISIBLE, 150));
		return detailCtl;
	}

	/** The intent as a device hands it over: parcelled (Robolectric hands over the picker's own list, the one the caller passed in). */
	private static Intent parcelled(Intent intent) {
		android.os.Parcel parcel = android.os.Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}

	/** Taps a row of the screen and returns the picker intent it started. */
	private static Intent picked(Activity screen, int row) {
		screen.findViewById(row).performClick();
		return Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	private static JsonObject serverOrder(String desc) throws Exception {
		return server("repairOrders", o -> desc.equals(Store.str(o, "taskDesc")));
	}

	private static JsonObject serverRecord(String orderId, String action) throws Exception {
		return server("repairRecords", o -> orderId.equals(Store.str(o, "receiptsId")) && action.equals(Store.str(o, "subActionId")));
	}

	/** The first record of a list in the stub server's store (this process's, else read over HTTP). */
	private static JsonObject server(String list, Predicate<JsonObject> p) throws Exception {
		Server here = Main.start();
		String dump;
		if (here != null) {
			dump = here.store.dump();
		} else {
			try (InputStream in = new URL("http://127.0.0.1:5902/qpi/qpistub/store").openStream()) {
				dump = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		JsonArray a = new JsonParser().parse(dump).getAsJsonObject().getAsJsonArray(list);
		for (JsonElement e : a == null ? new JsonArray() : a) {
			if (p.test(e.getAsJsonObject())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	interface Probe<T> {
		T get() throws Exception;
	}

	/** Idles the main looper while the screens' AsyncTasks (real threads) run, until the probe gives a value (or true). */
	private static <T> T settle(Probe<T> probe, int rounds) throws Exception {
		T v = null;
		for (int i = 0; i < rounds; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
			v = probe.get();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
		}
		return v;
	}

	/** The detail lists its record under its state's name; "check detail" opens the first record in RecordDetailActivity. */
	@Test
	public void checkDetailOpensTheFirstRecord() throws Exception {
		String id = newOrder("Fan rattles");
		new MaintainOrderSyncTask(app, null).run();
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(app, OrderDetailActivity.class).putExtra("repairOrderId", id)).setup().get();
		assertTrue(settle(() -> !((List<?>) ReflectionHelpers.getField(detail, "mRepairRecords")).isEmpty(), 150));
		assertEquals("Unassigned", ((TextView) detail.findViewById(R.id.tvStatus_right)).getText().toString());
		detail.findViewById(R.id.llCheckDetail).performClick();
		Intent open = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(RecordDetailActivity.class.getName(), open.getComponent().getClassName());
		assertNotNull(open.getSerializableExtra("repairRecord"));
		RecordDetailActivity record = Robolectric.buildActivity(RecordDetailActivity.class, open).setup().get();
		assertTrue(!record.isFinishing());
		assertEquals("Unassigned", ((TextView) record.findViewById(R.id.tvTaskStatus)).getText().toString());
	}

	@Test
	public void taskPoolListsTheUnassignedOrder() throws Exception {
		QPIApplication.sharedPreferences.edit().putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, true).commit();
		Intent intent = new Intent(app, MaintainOnlineTaskActivity.class).setAction(MaintainOnlineTaskActivity.ACTION_TASK_POOL);
		MaintainOnlineTaskActivity pool = Robolectric.buildActivity(MaintainOnlineTaskActivity.class, intent).setup().get();
		assertTrue(idleThenList(pool).getAdapter().getCount() >= 1);
		// a device's code scanned in the pool (CH-01, not on the phone) is looked up on the server: the title names it
		pool.onBtnRightClicked(null);
		Intent scan = Shadows.shadowOf(pool).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(pool).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcoderesult", "CH-01@09"));
		TextView title = (TextView) pool.findViewById(R.id.tvTitle);
		assertEquals(true, settle(() -> "Chiller 1".equals(title.getText().toString()), 150));
	}

	/** OrderFinishActivity opens the category picker for an order without a category: a left row's tap loads its second level. */
	@Test
	public void categoryPickerOpensWithoutFirstCategory() throws Exception {
		new MaintainOrderSyncTask(app, null).run();
		Intent open = new Intent(app, ChooseCateActivity.class).putExtra("supportCategoryId", "85").putExtra("projectId", "P1");
		ChooseCateActivity cates = Robolectric.buildActivity(ChooseCateActivity.class, open).setup().get();
		ListView left = cates.findViewById(R.id.firstList);
		assertTrue(settle(() -> left.getAdapter().getCount() > 0, 150));
		left.performItemClick(null, 0, 0);
		ListView second = cates.findViewById(R.id.secondList);
		assertTrue(settle(() -> second.getAdapter().getCount() > 0, 150));
	}

	/** The pool's cancel after a scan shows the unfiltered pool once, not appended to the scan's rows. */
	@Test
	public void taskPoolCancelAfterScanShowsThePoolOnce() throws Exception {
		QPIApplication.sharedPreferences.edit().putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, true).commit();
		Intent intent = new Intent(app, MaintainOnlineTaskActivity.class).setAction(MaintainOnlineTaskActivity.ACTION_TASK_POOL);
		MaintainOnlineTaskActivity pool = Robolectric.buildActivity(MaintainOnlineTaskActivity.class, intent).setup().get();
		idleThenList(pool);
		List<?> orders = ReflectionHelpers.getField(pool, "mRepairOrders");
		int all = orders.size();
		pool.onBtnRightClicked(null);
		Intent scan = Shadows.shadowOf(pool).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(pool).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcoderesult", "CH-01@09"));
		TextView title = (TextView) pool.findViewById(R.id.tvTitle);
		assertEquals(true, settle(() -> "Chiller 1".equals(title.getText().toString()), 150));
		settle(() -> false, 10);
		pool.findViewById(R.id.btnBack).performClick();
		settle(() -> false, 10);
		assertEquals(all, orders.size());
	}

	/** A new order's detail opened before a sync has no records yet: "check detail" opens nothing and the detail stays. */
	@Test
	public void checkDetailWithoutRecordsKeepsTheDetail() throws Exception {
		String id = newOrder("Door squeaks");
		// the maintain sync runs in the background, so the detail's own refresh does not sync
		QPIApplication.sharedPreferences.edit().putBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", true).commit();
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(app, OrderDetailActivity.class).putExtra("repairOrderId", id)).setup().get();
		settle(() -> false, 10);
		// a maintain sync thread of an earlier test may still bring records in: the detail is held without them
		((List<?>) ReflectionHelpers.getField(detail, "mRepairRecords")).clear();
		detail.findViewById(R.id.llCheckDetail).performClick();
		assertNull(Shadows.shadowOf(detail).getNextStartedActivity());
		assertTrue(!detail.isFinishing());
	}

	/** An order accepted from its detail goes back to the list that opened the detail as modified. */
	@Test
	public void acceptedOrderGoesBackModified() throws Exception {
		String id = newOrder("Light flickers");
		new MaintainOrderSyncTask(app, null).run();
		OrderDetailActivity detail = accept(id, "Coming").get();
		detail.finish();
		assertTrue(Shadows.shadowOf(detail).getResultIntent().getBooleanExtra("isModified", false));
	}

	/** A web order's start record shows its form rows (extendInfo) once, however often its screen resumes. */
	@Test
	public void startRecordFormRowsShowOnceAfterResume() throws Exception {
		RepairOrder order = new RepairOrder();
		order.setRepairOrderCode("WX00009");
		OrderFollow start = record("O9", "1", "0");
		start.setExtendInfo("[{\"Floor\":\"3\"}]");
		ActivityController<com.talvifen.maintain.ui.StartOrderDetailActivity> ctl = Robolectric.buildActivity(
				com.talvifen.maintain.ui.StartOrderDetailActivity.class, new Intent(app, com.talvifen.maintain.ui.StartOrderDetailActivity.class).setAction("ACTION_FROM_WEB")
						.putExtra("repairOrder", order).putExtra("repairRecord", start)).setup();
		ctl.pause().resume();
		assertEquals(1, ((android.view.ViewGroup) ctl.get().findViewById(R.id.record_layout)).getChildCount());
	}

	/** NewOrderActivity: a file picked from the phone that is no picture gives the error toast and adds no photo. */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void pickedFileThatIsNoPictureAddsNoPhoto() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		NewOrderActivity form = Robolectric.buildActivity(NewOrderActivity.class).setup().get();
		settle(() -> false, 5);
		android.widget.GridView grid = form.findViewById(R.id.gv_task_record_attachment);
		grid.performItemClick(null, 0, 0);
		Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "from the phone"
		File notPicture = new File(app.getCacheDir(), "notes.jpg");
		Files.write(notPicture.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
		Shadows.shadowOf(form).receiveResult(Shadows.shadowOf(form).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(notPicture)));
		assertTrue(settle(() -> org.robolectric.shadows.ShadowToast.showedToast(form.getString(R.string.error_hanppen)), 50));
		assertEquals(1, grid.getAdapter().getCount());
	}

	/** The device picker loads the devices of the project it is opened for, though its load starts as the screen opens. */
	@Test
	public void devicePickerListsTheProjectsDevices() throws Exception {
		android.content.ContentValues device = new android.content.ContentValues();
		device.put("deviceId", "101");
		device.put("deviceName", "Fire pump 1");
		device.put("projectId", "P1");
		app.getContentResolver().insert(com.talvifen.provider.QPIPhoneProvider.EQUIPMENT_INFOR_URI, device);
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the load runs where it starts
		Activity picker = Robolectric.buildActivity(com.talvifen.maintain.ui.DeviceFilterActivity.class,
				new Intent(app, com.talvifen.maintain.ui.DeviceFilterActivity.class).putExtra("mProjectId", "P1")).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ListView) picker.findViewById(R.id.listView)).getAdapter().getCount());
	}
}
