package com.talvifen.ui.session;

import com.talvifen.application.QPIApplication;
import com.selnedor.util.NoticeLogger;

/**
 * What happens once the IM login succeeds: the state is kept under "im_login_state".
 */
public class ImLoginEvents {

	private ImLoginEvents() {
	}

	public static void onLoginSuccess() {
		NoticeLogger.info("IM login success");
		QPIApplication.saveString("im_login_state", "online");
	}
}
