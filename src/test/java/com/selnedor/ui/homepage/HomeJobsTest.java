package com.selnedor.ui.homepage;

import static com.talvifen.JobsFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPICameraActivity;
import com.selnedor.ui.diary.DiaryActivity;
import com.talvifen.data.net.DataSyncManager;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.equipment.ui.DeviceViewActivity;
import com.talvifen.equipment.sync.InspectSyncTool;
import com.talvifen.equipment.ui.InspectHomeActivity;
import com.talvifen.express.ui.ExpressChooseItemActivity;
import com.talvifen.express.ui.ExpressSendListActivity;
import com.talvifen.model.Module;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPISettingActivity;
import com.talvifen.security.ui.SafeHomeActivity;
import com.talvifen.ui.vistors.HistoryDetailActivity;
import com.talvifen.ui.vistors.VistorsActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qpistub.Main;

/**
 * The home hub of user demo (permissions from stubs/server/data.json): each cell of the "my job" grid opens its
 * module's screen through AppUtils.openModule, "more" opens the module chooser; a scanned code and an NFC tag
 * are routed to their screen (a patrol point's code marks it, or opens the camera with the point's name); "sync all" runs the base sync
 * against stubs/server and stores the user's projects, which the settings' "clear data" wipes again.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Main.start();
		app = RuntimeEnvironment.getApplication();
		QPIApplication.sharedPreferences.edit().putString("userAccount", "demo").putString("password", "demo123")
				.putString("userId", "1001").putString("permission", "xiangmu,gongsi,wentigenzong,renwu,weixiu,shebeixunjian,anfang,xiujia,cangku")
				.putString("syncPermission", "xiangmu").commit();
	}

	@Test
	public void eachModuleOfTheGridOpensItsScreen() {
		HomePageActivity2 home = Robolectric.buildActivity(HomePageActivity2.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.gvMyJob);
		assertTrue(grid.getAdapter().getCount() > 1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Module module = (Module) grid.getAdapter().getItem(i);
			grid.performItemClick(null, i, i);
			Intent next = shadowOf(home).getNextStartedActivity();
			assertNotNull(home.getString(module.getText()), next);
			String screen = next.getComponent().getClassName();
			if (module.getText() == R.string.more) {
				assertEquals(ModuleSelectActivity.class.getName(), screen);
			} else {
				assertTrue(screen, app.getPackageManager().resolveActivity(next, 0) != null);
			}
		}
	}

	@Test
	public void scannedAndNfcCodesOpenTheirScreens() throws Exception {
		ActivityController<HomePageActivity2> controller = Robolectric.buildActivity(HomePageActivity2.class).setup();
		HomePageActivity2 home = controller.get();
		home.findViewById(R.id.scanLayout).performClick();
		Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcoderesult", "V1@10"));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(HistoryDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("V1", next.getStringExtra("vistorId"));

		// a tag written by Write2NfcActivity (a text/plain record)
		NdefMessage tag = new NdefMessage(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0],
				"V2@10".getBytes("UTF-8")));
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { tag }));
		next = shadowOf(home).getNextStartedActivity();
		assertEquals("V2", next.getStringExtra("vistorId"));

		// a device's code (FP-01 of stubs/server/data.json, once synced) marks the patrol point with the device's name
		assertTrue(new InspectSyncTool(app, null).downloadDeviceInfo(0));
		ShadowToast.reset();
		while (shadowOf(home).getNextStartedActivityForResult() != null) {
			// the screens started above
		}
		home.findViewById(R.id.scanLayout).performClick();
		scan = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcoderesult", "FP-01@09"));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Fire pump 1 打点成功", ShadowToast.getTextOfLatestToast());
		// one the sync left off the phone (LF-01, no task of demo's) is looked up on the server; an unknown code is refused
		for (String[] c : new String[][] {{"LF-01@09", "Lift 1 打点成功"}, {"XX-99@09", "打点失败"}}) {
			ShadowToast.reset();
			home.findViewById(R.id.scanLayout).performClick();
			scan = shadowOf(home).getNextStartedActivityForResult().intent;
			shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcoderesult", c[0]));
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}

		// a patrol address's code (PA1, from the server) opens the camera with the address's name, when it is none of
		// the user's duty locations: the hub's own sync, a second after its start, brings demo's (PA1 is DL1 of
		// data.json), so let it finish and take them off the phone again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> !QPIApplication.getBoolean("isSyncAllData", false));
		app.getContentResolver().delete(QPIPhoneProvider.QPI_DUTY_LOCATION_URI, "userId=?", new String[] { "1001" });
		home.findViewById(R.id.scanLayout).performClick();
		scan = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcoderesult", "PA1@05"));
		waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(QPICameraActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals("Main gate", camera.getStringExtra("locationName"));
	}

	@Test
	public void gridAndMoreChooserOpenEveryModuleOfAFullPermissionList() {
		QPIApplication.sharedPreferences.edit().putString("permission", "gerenribao,xiangmuribao,xiangmu,gongsi,renwu,"
				+ "wentigenzong,weixiu,shebeixunjian,cangku,qingliao,xiujia,anfang,fangke,shebeichakan,xiangmuwendang,kuaidi").commit();
		HomePageActivity2 home = Robolectric.buildActivity(HomePageActivity2.class).setup().get();
		Set<String> screens = new HashSet<>();
		GridView grid = (GridView) home.findViewById(R.id.gvMyJob);
		for (int i = 0; i < 3; i++) {
			grid.performItemClick(null, i, i);
			screens.add(shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		grid.performItemClick(null, 3, 3); // "more"
		ModuleSelectActivity more = Robolectric.buildActivity(ModuleSelectActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		GridView all = (GridView) more.findViewById(R.id.gridview);
		for (int i = 0; i < all.getAdapter().getCount(); i++) {
			all.performItemClick(null, i, i);
			Intent next = shadowOf(more).getNextStartedActivity();
			if (next != null) {
				screens.add(next.getComponent().getClassName());
			}
		}
		for (Class<?> screen : new Class<?>[] { DiaryActivity.class, VistorsActivity.class, DeviceViewActivity.class,
				InspectHomeActivity.class, SafeHomeActivity.class, ExpressSendListActivity.class }) {
			assertTrue(screen.getName(), screens.contains(screen.getName()));
		}
	}

	@Test
	public void aParcelsDeskUserAndADeviceRecorderScanIntoTheirChoices() {
		QPIApplication.sharedPreferences.edit().putString("permission", "kuaidi").commit();
		HomePageActivity2 home = Robolectric.buildActivity(HomePageActivity2.class).setup().get();
		home.findViewById(R.id.scanLayout).performClick();
		Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcoderesult", "581300502@05"));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ExpressChooseItemActivity.class.getName(), next.getComponent().getClassName());
		// the parcel number before the last "@", as the collection form takes only digits
		assertEquals("581300502", next.getStringExtra("EXPRESS_BANCODE"));

		// a device recorder (data.json's recorder: shebeiluru,shebeichakan) scans into the scan choices
		QPIApplication.sharedPreferences.edit().putString("permission", "shebeiluru,shebeichakan").commit();
		home.findViewById(R.id.scanLayout).performClick();
		scan = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcoderesult", "DC001@01"));
		next = shadowOf(home).getNextStartedActivity();
		assertEquals(FunctionActivity.class.getName(), next.getComponent().getClassName());
		GridView choices = Robolectric.buildActivity(FunctionActivity.class, next).setup().get().findViewById(R.id.gridview);
		assertEquals(R.string.device_recording, ((Module) choices.getAdapter().getItem(0)).getText());
		assertEquals(R.string.newEngineRoom, ((Module) choices.getAdapter().getItem(1)).getText());
	}

	@Test
	public void syncAllBringsTheBaseData() throws Exception {
		SyncAllDataActivity sync = Robolectric.buildActivity(SyncAllDataActivity.class).setup().get();
		sync.findViewById(R.id.tvRight).performClick();
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> DataSyncManager.SYNC_DATA_BASE_SUCCESS_ACTION.equals(i.getAction())));
		assertTrue(projects() > 0);

		// the settings' "clear data" (DataClearTask, also the user switch at login) wipes them again
		QPISettingActivity settings = Robolectric.buildActivity(QPISettingActivity.class).setup().get();
		settings.findViewById(R.id.clearData).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> projects() == 0);
	}

	/** The base sync's login check sends a saved password holding '&', '+', ' ', '#' and '%' as it was typed. */
	@Test
	public void syncLoginKeepsAPasswordWithReservedCharacters() throws Exception {
		JsonObject demo = Main.start().store.one("users", "userAccount", "demo");
		demo.addProperty("password", "d&1+ #%");
		try {
			QPIApplication.saveString("password", "d&1+ #%");
			assertTrue(new DataSyncTask(app, null).syncUserLogin());
		} finally {
			demo.addProperty("password", "demo123");
		}
	}

	/** A tag without NDEF (a blank MIFARE card) held to Write2NfcActivity after Write is refused with a toast. */
	@Test
	public void writingToATagWithoutNdefFailsWithAToast() throws Exception {
		ActivityController<Write2NfcActivity> controller = Robolectric.buildActivity(Write2NfcActivity.class).setup();
		Write2NfcActivity write = controller.get();
		((EditText) write.findViewById(R.id.etContent)).setText("V1@10");
		write.findViewById(R.id.writeLayout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.NFC_A }, new Bundle[] { new Bundle() }, 0L);
		ShadowToast.reset();
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		assertEquals("数据写入失败!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearDataFinishesWhenTheLastKeptDetailHasNoTask() throws Exception {
		android.content.ContentValues p = new android.content.ContentValues();
		p.put("userId", "1001");
		p.put("projectId", "P1");
		app.getContentResolver().insert(QPIPhoneProvider.PROJECT_TABLE_URI, p);
		// two details kept by the clear (sync 2): the first with its task, the last without one
		String[][] details = { { "T1", "D1" }, { "", "D2" } };
		for (String[] d : details) {
			android.content.ContentValues v = new android.content.ContentValues();
			v.put("userAccount", "demo");
			v.put("sync", "2");
			v.put("serverTaskId", d[0]);
			v.put("serverTaskDetailId", d[1]);
			app.getContentResolver().insert(QPIPhoneProvider.TASK_DETAIL_URI, v);
		}

		QPISettingActivity settings = Robolectric.buildActivity(QPISettingActivity.class).setup().get();
		settings.findViewById(R.id.clearData).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> projects() == 0);
	}

	private int projects() {
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.PROJECT_TABLE_URI, null, "userId=?", new String[] { "1001" }, null)) {
			return c.getCount();
		}
	}
}
