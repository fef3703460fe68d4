package com.talvifen.net;

import java.util.regex.Pattern;

/**
 * The one place that reads the server-address setting: the system property {@code qpi.server.host}.
 * Set, every server address that the code names (203.0.113.x) is pointed at that host; unset, the code's address stays.
 * Every client (HTTP, uploads and downloads, WebView URLs, XMPP, MQTT) passes its URL or host through here.
 */
public final class ServerAddress {

	private static final Pattern CODE_HOSTS = Pattern.compile("203\\.0\\.113\\.\\d{1,3}");

	private ServerAddress() {
	}

	/** A URL or a bare host, with the code's server address replaced by the setting's host. */
	public static String resolve(String urlOrHost) {
		String host = System.getProperty("qpi.server.host");
		if (urlOrHost == null || host == null || host.isEmpty()) {
			return urlOrHost;
		}
		return CODE_HOSTS.matcher(urlOrHost).replaceAll(host);
	}
}
