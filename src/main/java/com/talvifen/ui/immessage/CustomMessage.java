package com.talvifen.ui.immessage;

import com.tencent.imsdk.TIMMessage;

/**
 * 自定义消息
 */
public class CustomMessage extends ChatMessage {

	public CustomMessage(TIMMessage message) {
		this.message = message;
	}

	// A revoked message shows the revoke text; otherwise the summary is empty.
	@Override
	public String getSummary() {
		String summary = getRevokedSummary();
		return summary == null ? "" : summary;
	}
}
