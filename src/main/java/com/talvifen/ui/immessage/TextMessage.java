/*
 * Summarises text messages by joining plain text and face data decoded as UTF-8, in element order,
 * and skipping every other element type; a revoked message gives the revoke notice instead.
 */
package com.talvifen.ui.immessage;

import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMFaceElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.nio.charset.Charset;

/**
 * 文本类消息
 * 
 */

public class TextMessage extends ChatMessage {

	public TextMessage(TIMMessage message) {
		this.message = message;
	}

	// 摘要
	@Override
	public String getSummary() {
		String summary = getRevokedSummary();

		if (summary == null) {

			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < message.getElementCount(); ++i) {
				TIMElem elem = message.getElement(i);
				switch (elem.getType()) {
				case Face:
					byte[] data = ((TIMFaceElem) message.getElement(i))
							.getData();
					// A face with no data adds nothing; e.g. text "hi", then a face whose data is
					// "ok", then an image, gives "hiok".
					if (data != null) {
						String dataString = new String(data,
								Charset.forName("UTF-8"));
						builder.append(dataString);
					}
					break;
				case Text:
					String text = ((TIMTextElem) message.getElement(i))
							.getText();
					builder.append(text);
					break;
				default:
					break;
				}
			}
			summary = builder.toString();
		}
		return summary;
	}
}
