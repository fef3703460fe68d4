package com.talvifen.storehouse;

import static com.talvifen.JobsFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvifen.JobsFixture;
import com.talvifen.feedback.FeedbackJobsTest;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.storehouse.sync.StoreHouseSyncTask;
import com.talvifen.storehouse.sync.StoreHouseSyncTool;
import com.talvifen.storehouse.ui.ChooseStoreHouseListActivity;
import com.talvifen.storehouse.ui.QPIStoreGoodsDetailActivity;
import com.talvifen.storehouse.ui.QPIStoreGoodsListActivity;
import com.talvifen.storehouse.ui.QPIStoreGoodsTypeActivity;
import com.talvifen.storehouse.ui.QPIStoreHouseGoodsActivity;
import com.talvifen.storehouse.ui.QPIStorePleaseMaterialOddActivity;
import com.talvifen.storehouse.ui.StorePleaseMaterialRecordActivity;
import com.talvifen.storehouse.ui.StoreRepairListActivity;
import com.talvifen.sync2.DataSync;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qpistub.Main;
import qpistub.Store;

/**
 * The storehouse against stubs/server (user demo, projects P1 and P2): the sync brings houses and stock down, the
 * house list leads to the goods of North Store, which the category pickers filter, and a material request linked to a
 * repair order is posted and then shows in the request history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorehouseJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = JobsFixture.signIn("1001", "demo", "Demo Inspector", "demo123");
		// the login's user row (its projects pick the houses shown)
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		assertTrue(new DataSync(app, null).syncUserLogin(ops));
		app.getContentResolver().applyBatch(QPIPhoneProvider.PROVIDER_NAME, ops);
		new StoreHouseSyncTask(app, null).run();
	}

	@Test
	public void houseListLeadsToTheHouseGoods() throws Exception {
		ChooseStoreHouseListActivity houses = Robolectric.buildActivity(ChooseStoreHouseListActivity.class).setup().get();
		idle();
		ListView list = ((PullToRefreshListView) houses.findViewById(R.id.listview)).getRefreshableView();
		// the houses of the user's project (P1 at login): North Store
		assertEquals(1, list.getAdapter().getCount());
		int north = 0;
		assertEquals("North Store", text(list, north, R.id.tvContent));
		shadowOf(list).performItemClick(north);
		Intent next = shadowOf(houses).getNextStartedActivity();
		assertEquals("H1", next.getStringExtra("storeId"));

		ActivityController<QPIStoreGoodsListActivity> goodsCtl = Robolectric.buildActivity(QPIStoreGoodsListActivity.class, next).setup();
		QPIStoreGoodsListActivity goods = goodsCtl.get();
		idle();
		ListView goodsList = (ListView) goods.findViewById(R.id.listView);
		assertEquals(2, goodsList.getAdapter().getCount());

		// the category filter: the goods' top categories, then one of their sub-categories
		goods.findViewById(R.id.tvTitle).performClick();
		ShadowActivity.IntentForResult filter = shadowOf(goods).getNextStartedActivityForResult();
		QPIStoreHouseGoodsActivity tops = Robolectric.buildActivity(QPIStoreHouseGoodsActivity.class, filter.intent).setup().get();
		idle();
		ListView topList = tops.findViewById(R.id.listView);
		assertEquals(2, topList.getAdapter().getCount());
		shadowOf(topList).performItemClick(position(topList, "Water"));
		ShadowActivity.IntentForResult sub = shadowOf(tops).getNextStartedActivityForResult();
		QPIStoreGoodsTypeActivity types = Robolectric.buildActivity(QPIStoreGoodsTypeActivity.class, sub.intent).setup().get();
		idle();
		ListView typeList = types.findViewById(R.id.listView);
		shadowOf(typeList).performItemClick(position(typeList, "Plumbing"));
		shadowOf(tops).receiveResult(sub.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		shadowOf(goods).receiveResult(filter.intent, shadowOf(tops).getResultCode(), shadowOf(tops).getResultIntent());
		goodsCtl.pause().resume(); // back on the goods list, which reloads with the category
		idle();
		assertEquals(1, goodsList.getAdapter().getCount());
		assertEquals("Ball valve DN20", text(goodsList, 0, R.id.product_name));
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(text(list, i, R.id.tvContent))) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Forty LED bulbs (G1), the goods picked for a request. */
	private static ArrayList<StoreGoodInfor> bulbSelected() {
		StoreGoodInfor bulb = new StoreGoodInfor();
		bulb.setGoodId("G1");
		bulb.setGoodName("LED bulb 12W");
		bulb.setGoodNumber("40");
		ArrayList<StoreGoodInfor> selected = new ArrayList<>();
		selected.add(bulb);
		return selected;
	}

	@Test
	public void materialRequestIsPostedAndListed() throws Exception {
		ArrayList<StoreGoodInfor> selected = bulbSelected();
		Intent intent = new Intent(app, QPIStorePleaseMaterialOddActivity.class).putParcelableArrayListExtra("selectedList", selected)
				.putExtra("storeId", "H1").putExtra("projectId", "P1");
		QPIStorePleaseMaterialOddActivity odd = Robolectric.buildActivity(QPIStorePleaseMaterialOddActivity.class, intent).setup().get();

		// no repair order yet: the order field reads "Nothing" and the submit is refused
		odd.findViewById(R.id.btnTextRight).performClick();
		idle();
		assertEquals(odd.getString(R.string.store_order_number), ShadowToast.getTextOfLatestToast());

		// link the repair order picked in StoreRepairListActivity
		odd.findViewById(R.id.store_repair_odd_layout).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(odd).getNextStartedActivityForResult();
		StoreRepairListActivity repairs = Robolectric.buildActivity(StoreRepairListActivity.class, pick.intent).setup().get();
		idle();
		ListView repairList = (ListView) repairs.findViewById(R.id.listView);
		assertTrue(repairList.getAdapter().getCount() >= 1);
		shadowOf(repairList).performItemClick(0);
		shadowOf(odd).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(repairs).getResultIntent());

		odd.findViewById(R.id.btnTextRight).performClick();
		idle();
		String taskId = shadowOf(repairs).getResultIntent().getStringExtra("repairOrderId");
		JsonObject posted = FeedbackJobsTest.one("goodsOrders", "taskId", taskId);
		assertNotNull(posted);
		assertEquals("G1:1", Store.str(posted, "goodsInfo"));
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null, "taskId=?", new String[] {taskId}, null)) {
			assertEquals(1, c.getCount());
		}

		// the history joins the request to the user's synced repair orders
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		new MaintainSyncTool(app).downloadRepairOrderList("20120408000000000", ops);
		app.getContentResolver().applyBatch(QPIPhoneProvider.PROVIDER_NAME, ops);
		// the record page's sync (Mid: the goods orders come down, then the storehouse sync sends the request under the
		// app's own orderId) keeps the request one order, numbered as its repair order
		new StoreHouseSyncTool(app, null).syncGoodsOrderDetails();
		new StoreHouseSyncTask(app, null).run();
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null, "taskId=?", new String[] {taskId}, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			posted = FeedbackJobsTest.one("goodsOrders", "taskId", taskId);
			assertEquals(c.getString(c.getColumnIndex("orderId")), Store.str(posted, "orderId"));
		}
		assertEquals(shadowOf(repairs).getResultIntent().getStringExtra("repairCode"), Store.str(posted, "oddNumber"));
		Intent history = shadowOf(odd).getNextStartedActivity();
		assertEquals(StorePleaseMaterialRecordActivity.class.getName(), history.getComponent().getClassName());
		StorePleaseMaterialRecordActivity records = Robolectric.buildActivity(StorePleaseMaterialRecordActivity.class, history).setup().get();
		idle();
		assertEquals(1, ((ListView) records.findViewById(R.id.listView)).getAdapter().getCount());
	}

	/** Goods added to a stored request are posted under that request's repair order. */
	@Test
	public void goodsAddedToAStoredRequestKeepItsRepairOrder() throws Exception {
		ArrayList<StoreGoodInfor> selected = bulbSelected();
		StoreGoodInfor stored = new StoreGoodInfor();
		stored.setOrderId("O-ADD");
		stored.setOddNumber("WX00002");
		stored.setTaskId("R-POOL-2");
		stored.setComments("More bulbs for the lobby");
		Intent intent = new Intent(app, QPIStorePleaseMaterialOddActivity.class).putParcelableArrayListExtra("selectedList", selected)
				.putExtra("storeId", "H1").putExtra("projectId", "P1").putExtra("housegoodinfor", stored);
		QPIStorePleaseMaterialOddActivity odd = Robolectric.buildActivity(QPIStorePleaseMaterialOddActivity.class, intent).setup().get();
		odd.findViewById(R.id.btnTextRight).performClick();
		idle();
		JsonObject posted = FeedbackJobsTest.one("goodsOrders", "comments", "More bulbs for the lobby");
		assertEquals("R-POOL-2", Store.str(posted, "taskId"));
		assertEquals("WX00002", Store.str(posted, "oddNumber"));
	}

	/** A good's detail shows the attachments stored under the good. */
	@Test
	public void goodDetailShowsItsAttachments() throws Exception {
		ContentValues row = new ContentValues();
		row.put("serverTaskDetailId", "G1");
		row.put("fileId", "F-G1");
		app.getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, row);
		StoreGoodInfor bulb = new StoreGoodInfor();
		bulb.setGoodId("G1");
		Activity detail = Robolectric.buildActivity(QPIStoreGoodsDetailActivity.class,
				new Intent(app, QPIStoreGoodsDetailActivity.class).putExtra("storeGood", bulb)).setup().get();
		idle();
		assertEquals(1, ((LinearLayout) detail.findViewById(R.id.store_file_layout)).getChildCount());
	}

	/** A pull-down on the area list while a maintenance sync runs gets the toast and ends, so the list can be pulled again. */
	@Test
	public void pullDownWhileASyncRunsEnds() throws Exception {
		com.talvifen.application.QPIApplication.sharedPreferences.edit().putBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", true).commit();
		Activity areas = Robolectric.buildActivity(com.talvifen.storehouse.ui.StoreChooseParentAreaActivity.class).setup().get();
		idle();
		PullToRefreshListView pull = areas.findViewById(R.id.listview);
		pull.doPullRefreshing(false, 0);
		idle();
		assertEquals(areas.getString(R.string.sync_in_background), ShadowToast.getTextOfLatestToast());
		assertEquals(android.view.View.GONE, pull.getChildAt(0).getVisibility());
	}

	/** The login sync sends a saved password holding '&', '+', ' ', '#' and '%' as it was typed. */
	@Test
	public void loginSyncKeepsAPasswordWithReservedCharacters() throws Exception {
		JsonObject demo = Main.start().store.one("users", "userAccount", "demo");
		demo.addProperty("password", "d&1+ #%");
		try {
			com.talvifen.application.QPIApplication.saveString("password", "d&1+ #%");
			assertTrue(new DataSync(app, null).syncUserLogin(new ArrayList<>()));
		} finally {
			demo.addProperty("password", "demo123");
		}
	}
}
