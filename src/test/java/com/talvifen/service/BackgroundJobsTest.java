package com.talvifen.service;

import static com.talvifen.JobsFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.garsadex.vpn.VpnCallback;
import com.melvirex.huawei.PushReceiverHuawei;
import com.melvirex.xiaomi.PushController;
import com.garsadex.vpn.auth.a_2;
import com.selnedor.ui.homepage.HomePageActivity2;
import com.selnedor.util.DatabaseHelper;
import com.talvifen.application.QPIApplication;
import com.talvifen.mqtt.MqttManager;
import com.talvifen.net.ServerAddress;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.receiver.AlarmBroadcastReceiver;
import com.talvifen.receiver.BatteryChangedBroadcastReceiver;

import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import qpistub.Main;
import qpistub.Server;

/**
 * The background jobs of the real QPIApplication: the two watchdog services with their receivers (power and clock
 * changes), the SSL-VPN service on the VPN SDK stand-in, and the MQTT push client against mosquitto on 127.0.0.1:1883
 * (stubs/server/services.sh start), and the phone-maker push (Xiaomi SDK stand-in) registering the device with stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		QPIApplication.sharedPreferences.edit().putString("userAccount", "demo").putString("userId", "1001").commit();
	}

	@Test
	public void servicesWatchPowerAndClockChanges() {
		Robolectric.buildService(QPIAutoSyncService.class).create().startCommand(0, 1);
		Robolectric.buildService(QPITimeChangeListenService.class).create().startCommand(0, 1);

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(QPIApplication.getBoolean(BatteryChangedBroadcastReceiver.SHOULD_AUTO_SYNC, false));
		assertEquals(QPIVPNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// the clock was set back an hour since the last minute tick: the jump is recorded
		QPIApplication.saveLong(AlarmBroadcastReceiver.CURRENT_TIME, System.currentTimeMillis() - 3600 * 1000);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.TIME_CHANGE_RECORD_URI, null,
				"timeChangeRecordUserId=?", new String[] { "1001" }, null)) {
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void vpnServiceConnectsWithTheStoredAccount() {
		QPIApplication.saveString("VPN_USER_NAME", "demo");
		QPIApplication.saveString("VPN_USER_PASSWORD", "demo123");
		Robolectric.buildService(QPIVPNService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(VpnCallback.VPN_STATUS_OK, a_2.c().a());
		assertEquals(app.getString(R.string.vpn_connected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mqttPushTurnsMessagesIntoChatRowsAndCarriesLocations() throws Exception {
		assertTrue("mosquitto on 127.0.0.1:1883 (stubs/server/services.sh start)", portOpen(1883));
		DatabaseHelper.clearInstance();
		MqttManager.start();
		waitFor(MqttManager::isConnected);

		MqttClient server = new MqttClient(ServerAddress.resolve(MqttManager.SERVER_URI), "qpi-test-server", new MemoryPersistence());
		server.connect();
		BlockingQueue<String> locations = new ArrayBlockingQueue<>(4);
		server.subscribe(MqttManager.LOCATION_TOPIC, (topic, m) -> locations.add(new String(m.getPayload(), "UTF-8")));
		server.publish("demo", ("{\"from\":\"tech\",\"time\":\"2026-12-16 08:00:00\",\"messageType\":\"text\","
				+ "\"messageBody\":{\"content\":\"pump room 2 checked\"}}").getBytes("UTF-8"), 1, false);
		waitFor(() -> DatabaseHelper.getInstance(app).loadChatMessagesByContact(new ArrayList<>(), "tech", "demo", 0, 10).size() == 1);
		assertEquals("pump room 2 checked",
				DatabaseHelper.getInstance(app).loadChatMessagesByContact(new ArrayList<>(), "tech", "demo", 0, 10).get(0).getMsg());

		MqttManager.publish(app, "{\"userid\":\"demo\",\"latitude\":\"31.2\",\"longitude\":\"121.5\"}");
		String location = locations.poll(10, TimeUnit.SECONDS);
		assertTrue(location, location.contains("121.5"));
		server.disconnect();
		server.close();
		MqttManager.reset();
	}

	@Test
	public void phonePushRegistersTheDeviceWithTheServer() throws Exception {
		Server server = Main.start();
		com.selnedor.util.AppUtils.putStringPref(app, "account_pn", "demo");
		PushController.startPush(app);
		waitFor(() -> !QPIApplication.getPreference("channel_id", "").isEmpty());
		String regId = QPIApplication.getPreference("channel_id", "");
		waitFor(() -> server == null || server.store.all("deviceStates").stream().anyMatch(d -> d.toString().contains(regId)));
	}

	@Test
	public void phonePushInTheBackgroundPostsANotificationThatOpensTheHub() throws Exception {
		QPIApplication.saveBoolean("isAPPForeground", false);
		new PushReceiverHuawei().onPushMsg(app, "Pump room 2 alarm".getBytes("UTF-8"), new Bundle());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(manager).getAllNotifications().get(0);
		assertNotNull(manager.getNotificationChannel(n.getChannelId()));
		assertEquals(HomePageActivity2.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Pump room 2 alarm", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private static boolean portOpen(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void autoSyncServiceStartedTwiceHandlesABroadcastOnce() {
		Robolectric.buildService(QPIAutoSyncService.class).create().startCommand(0, 1).startCommand(0, 2);

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(QPIVPNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
