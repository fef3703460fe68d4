package com.selnedor.openfire.xmpp;

import com.selnedor.util.ApiClient;
import com.selnedor.util.NoticeLogger;

public class PresenceParser {

	public static String parsePresence(String url) {
		String state = "error";
		try {
			ApiClient apiClient = new ApiClient();
			String resultRecieve = apiClient.httpGet(url, false);

			NoticeLogger.info(resultRecieve);

			// An unavailable presence means the account is logged out.
			if (resultRecieve.indexOf("type=\"unavailable\"") >= 0) {
				state = "logout";
			}

			// An error presence takes precedence over the other states.
			if (resultRecieve.indexOf("type=\"error\"") >= 0) {
				state = "error";
			}

			// A priority or an id means the account is logged in.
			else if (!"logout".equals(state) && (resultRecieve.indexOf("priority") >= 0
					|| resultRecieve.indexOf("id=\"") >= 0)) {
				state = "login";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}
}
