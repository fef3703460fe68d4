package com.talvifen.ui.imnotify;

import com.tencent.imsdk.TIMUserConfig;

/**
 * Holds the user config that ImSessionManager builds before it is wrapped and applied.
 */
public class ImConfigInitializer {

	private static final ImConfigInitializer instance = new ImConfigInitializer();

	private TIMUserConfig config;

	private ImConfigInitializer() {
	}

	public static ImConfigInitializer getInstance() {
		return instance;
	}

	public void init(TIMUserConfig config) {
		this.config = config;
	}

	public TIMUserConfig getConfig() {
		return config;
	}
}
