/*
 * Wraps an image message; the summary is the revoke notice when revoked, otherwise summary_image,
 * read from the application context on each call.
 */
package com.talvifen.ui.immessage;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.tencent.imsdk.TIMMessage;

/**
 * 图片消息类
 */
public class ImageMessage extends ChatMessage {

	private static final String TAG = "ImageMessage";

	public ImageMessage(TIMMessage message) {
		this.message = message;
	}

	// 摘要
	@Override
	public String getSummary() {
		String summary = getRevokedSummary();
		if (summary == null) {
			summary = QPIApplication.getContext().getString(
					R.string.summary_image);
		}
		return summary;
	}

	private boolean isDownloading = false;
}
