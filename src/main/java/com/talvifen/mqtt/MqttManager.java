package com.talvifen.mqtt;

import android.content.Context;

import com.talvifen.application.QPIApplication;
import com.talvifen.net.ServerAddress;
import com.selnedor.util.NoticeLogger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The MQTT push client of the logged-in user: subscribes to the topic named by the user's account and hands each
 * message to MqttMessageHelper; publishes the user's location reports (GeoFenceManager) on LOCATION_TOPIC.
 */
public class MqttManager {

	public static final String SERVER_URI = "tcp://203.0.113.10:1883";
	public static final String LOCATION_TOPIC = "location";

	private static MqttClient client;
	private static String account;

	/** Connects (in the background) as the logged-in user, unless already connected as that user. */
	public static synchronized void start() {
		final String userAccount = QPIApplication.getPreference("userAccount", "");
		if (userAccount.length() == 0 || (client != null && client.isConnected() && userAccount.equals(account))) {
			return;
		}
		reset();
		account = userAccount;
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect(QPIApplication.context, userAccount);
			}
		}).start();
	}

	/** Disconnects (logout, user switch). */
	public static synchronized void reset() {
		MqttClient old = client;
		client = null;
		account = null;
		if (old != null) {
			try {
				if (old.isConnected()) {
					old.disconnect();
				}
				old.close();
			} catch (MqttException e) {
				NoticeLogger.error("mqtt reset: " + e);
			}
		}
	}

	public static void publish(Context context, String message) {
		MqttClient c = client;
		if (c == null || !c.isConnected()) {
			start();
			return;
		}
		try {
			c.publish(LOCATION_TOPIC, message.getBytes("UTF-8"), 1, false);
		} catch (Exception e) {
			NoticeLogger.error("mqtt publish: " + e);
		}
	}

	public static boolean isConnected() {
		return client != null && client.isConnected();
	}

	private static void connect(final Context context, final String userAccount) {
		PushService.sendConnectStatus(context, 1);
		MqttClient c = null;
		try {
			c = new MqttClient(ServerAddress.resolve(SERVER_URI), "qpi-" + userAccount + "-" + System.nanoTime(), new MemoryPersistence());
			c.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					PushService.sendConnectStatus(context, -1);
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) {
					MqttMessageHelper.getInstance(context).handleMessage(new String(message.getPayload(), java.nio.charset.StandardCharsets.UTF_8));
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			options.setConnectionTimeout(10);
			c.connect(options);
			c.subscribe(userAccount, 1);
			synchronized (MqttManager.class) {
				if (!userAccount.equals(account) || client != null) {
					c.disconnect();
					c.close();
					return;
				}
				client = c;
			}
			PushService.sendConnectStatus(context, 0);
		} catch (MqttException e) {
			NoticeLogger.error("mqtt connect: " + e);
			if (c != null) {
				try {
					if (c.isConnected()) {
						c.disconnect();
					}
				} catch (MqttException ignored) {
				}
				try {
					c.close();
				} catch (MqttException ignored) {
				}
			}
			PushService.sendConnectStatus(context, -1);
		}
	}
}
