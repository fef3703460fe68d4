/*
 * Picks a ChatMessage subclass from the type of the first element only, so later elements never
 * affect the choice; Text and Face both become TextMessage, and any other type returns null, which
 * callers must handle.
 */
package com.talvifen.ui.immessage;

import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;

public class MessageFactory {
	public static ChatMessage create(TIMMessage timMessage) {
		TIMElemType type = timMessage.getElement(0).getType();
		ChatMessage msg = null;
		switch (type) {
		case Text:
		case Face:
			msg = new TextMessage(timMessage);
			break;
		case Image:
			msg = new ImageMessage(timMessage);
			break;
		case Sound:
			msg = new VoiceMessage(timMessage);
			break;
		case Video:
			msg = new VideoMessage(timMessage);
			break;
		case GroupTips:
			msg = new GroupTipsMessage(timMessage);
			break;
		case File:
			msg = new FileMessage(timMessage);
			break;
		case Custom:
			msg = new CustomMessage(timMessage);
			break;
		case UGC:
			msg = new UgcMessage(timMessage);
			break;
		default:
			break;
		}
		return msg;
	}
}
