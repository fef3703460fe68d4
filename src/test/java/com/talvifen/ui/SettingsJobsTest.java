package com.talvifen.ui;

import static com.talvifen.JobsFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qpistub.Main;
import qpistub.Store;

/**
 * The settings screen of user demo against stubs/server: the version check finds the app up to date, "refresh user" reloads the user from the server into
 * qpi_users, the sync preferences store the chosen modules, and logout marks the user logged out and opens the login.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@Before
	public void setUp() throws Exception {
		Main.start();
		QPIApplication.sharedPreferences.edit().putString("userAccount", "demo").putString("password", "demo123")
				.putString("userId", "1001").putString("permission", "xiangmu,weixiu").putString("syncPermission", "").commit();
	}

	@Test
	public void versionCheckRefreshUserSyncPreferencesAndLogout() throws Exception {
		QPISettingActivity settings = Robolectric.buildActivity(QPISettingActivity.class).setup().get();
		settings.findViewById(R.id.checkVersion).performClick();
		waitFor(() -> settings.getString(R.string.current_version_is_latest).equals(ShadowToast.getTextOfLatestToast()));

		settings.findViewById(R.id.refreshUserInfo).performClick();
		waitFor(() -> settings.getString(R.string.user_info_update_finished).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, users("loginStatus='1'"));

		QPISyncManagerActivity syncManager = Robolectric.buildActivity(QPISyncManagerActivity.class,
				new Intent(settings, QPISyncManagerActivity.class).putExtra("syncModule", true)).setup().get();
		ListView modules = (ListView) syncManager.findViewById(R.id.lvSyncModule);
		modules.performItemClick(null, 0, 0);
		assertFalse(QPIApplication.getPreference("syncPermission", "").isEmpty());

		// the authorisation screen finds the phone's MAC granted (data.json) and keeps its banCode; "Cancel
		// authorization" then relieves it on the server and returns to that screen
		Robolectric.buildActivity(QPIAuthorizeCommonActivity.class).setup();
		waitFor(() -> !QPIApplication.getPreference("banCode", "").isEmpty());
		settings.findViewById(R.id.cancelAuthorization).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> QPIApplication.getPreference("banCode", "").isEmpty());
		assertNull(Main.start().store.one("authorizedDevices", "macAddr", "02:00:00:00:00:00"));
		assertEquals(QPIAuthorizeCommonActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// a phone has one application: the refused one gives way to the next (one entry for the MAC at each step); once
		// that one is granted and relieved, the authorisation screen lets no one in until a new application is granted
		for (String status : new String[] {"3", "2"}) {
			QPIAuthorizeApplyActivity apply = Robolectric.buildActivity(QPIAuthorizeApplyActivity.class).setup().get();
			apply.onBtnDeviceCommonClicked(null);
			((EditText) apply.findViewById(R.id.etApplyPhone)).setText("13912345678");
			apply.onBtnRightClicked(null);
			waitFor(apply::isFinishing);
			new URL("http://127.0.0.1:5902/qpi/qpistub/authorize?macAddr=02:00:00:00:00:00&status=" + status).openStream().close();
			assertEquals(1, Main.start().store.by("authorizedDevices", "macAddr", "02:00:00:00:00:00").size());
		}
		Robolectric.buildActivity(QPIAuthorizeCommonActivity.class).setup();
		waitFor(() -> !QPIApplication.getPreference("banCode", "").isEmpty());
		settings.findViewById(R.id.cancelAuthorization).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> QPIApplication.getPreference("banCode", "").isEmpty());
		Robolectric.buildActivity(QPIAuthorizeCommonActivity.class).setup();
		waitFor(() -> settings.getString(R.string.authorize_please_first).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(settings).clearNextStartedActivities();

		settings.findViewById(R.id.logout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, users("loginStatus='1'"));
		assertFalse(QPIApplication.getBoolean("autoLoginStatus", true));
		assertEquals(QPILoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/** Beacon setup: a beacon ranged on a background thread is put in the list on the main thread. */
	@Test
	public void beaconRangedOffTheMainThreadIsListedOnIt() throws Exception {
		QPISetupBeaconActivity a = Robolectric.buildActivity(QPISetupBeaconActivity.class).setup().get();
		a.onBeaconServiceConnect();
		org.altbeacon.beacon.RangeNotifier ranging = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(a).getRangingNotifiers().iterator().next();
		org.altbeacon.beacon.Beacon beacon = new org.altbeacon.beacon.Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2").build();
		Thread scan = new Thread(() -> ranging.didRangeBeaconsInRegion(java.util.Collections.singletonList(beacon), null));
		scan.start();
		scan.join();
		ListView list = (ListView) a.findViewById(R.id.listv_beacon);
		assertEquals("the list is not changed off the main thread", 0, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
	}

	/** Beacon setup: with the sync dialog cancelled, a ranged beacon long-pressed before the check points load is unbound. */
	@Test
	public void beaconLongPressedBeforeCheckPointsLoadIsUnbound() throws Exception {
		QPISetupBeaconActivity a = Robolectric.buildActivity(QPISetupBeaconActivity.class).setup().get();
		ShadowDialog.getLatestDialog().cancel();
		a.onBeaconServiceConnect();
		org.altbeacon.beacon.RangeNotifier ranging = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(a).getRangingNotifiers().iterator().next();
		ranging.didRangeBeaconsInRegion(java.util.Collections.singletonList(new org.altbeacon.beacon.Beacon.Builder()
				.setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2").setBluetoothName("B1").build()), null);
		ListView list = (ListView) a.findViewById(R.id.listv_beacon);
		list.getAdapter().getView(0, null, list).performLongClick();
		assertFalse("no unbind is offered", ShadowDialog.getLatestDialog().isShowing());
	}

	/** Beacon setup: a beacon bound to a check point joins its project's list, where a longer name starts with its name. */
	@Test
	public void beaconBoundBesideALongerNameJoinsTheProjectList() throws Exception {
		JsonObject park = Main.start().store.one("projects", "projectId", "P1");
		park.addProperty("beaconAddress", ",B10,");
		android.content.ContentValues point = new android.content.ContentValues();
		point.put("devicePartrolId", "PA1");
		point.put("devicePartrolName", "Main gate");
		point.put("userId", "1001");
		point.put("projectId", "P1");
		RuntimeEnvironment.getApplication().getContentResolver().insert(QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, point);
		try {
			QPISetupBeaconActivity a = Robolectric.buildActivity(QPISetupBeaconActivity.class).setup().get();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			a.onBeaconServiceConnect();
			org.altbeacon.beacon.BeaconManager.getInstanceForApplication(a).getRangingNotifiers().iterator().next().didRangeBeaconsInRegion(java.util.Collections.singletonList(
					new org.altbeacon.beacon.Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2").setBluetoothName("B1").build()), null);
			ListView list = (ListView) a.findViewById(R.id.listv_beacon);
			list.getAdapter().getView(0, null, list).performClick();
			((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listv_project)).performItemClick(null, 0, 0);
			waitFor(() -> a.getString(R.string.update_succeeded).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(",B10,B1,", Store.str(park, "beaconAddress"));
		} finally {
			park.remove("beaconAddress");
			Main.start().store.by("patrolAddresses", "projectId", "P1").forEach(p -> p.addProperty("beaconAddress", ""));
		}
	}

	private static int users(String where) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QPIPhoneProvider.USERS_URI, null,
				"userAccount='demo' AND " + where, null, null)) {
			return c.getCount();
		}
	}
}
