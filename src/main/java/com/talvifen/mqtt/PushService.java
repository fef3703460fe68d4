package com.talvifen.mqtt;

import android.content.Context;
import android.content.Intent;

/**
 * The MQTT push connection's state, told to the screens by the broadcast ACTION_CONNECT_STATUS with the int extra
 * "connectStatus": -1 not connected, 0 connected, 1 connecting (HomePageActivity2's title).
 */
public class PushService {

	public static final String ACTION_CONNECT_STATUS = "com.talvifen.mqtt.ACTION_CONNECT_STATUS";

	static void sendConnectStatus(Context context, int connectStatus) {
		Intent intent = new Intent(ACTION_CONNECT_STATUS);
		intent.putExtra("connectStatus", connectStatus);
		context.sendBroadcast(intent);
	}
}
