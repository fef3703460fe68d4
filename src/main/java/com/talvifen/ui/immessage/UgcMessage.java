/*
 * Wraps a UGC message; it shares summary_video with VideoMessage, so both read the same in a
 * summary unless revoked, when the sender's revoke notice is used.
 */
package com.talvifen.ui.immessage;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.tencent.imsdk.TIMMessage;

/**
 * 视频消息类
 */
public class UgcMessage extends ChatMessage{

    private static final String TAG = "UGCMessage";

    public UgcMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public String getSummary() {
       String summary = getRevokedSummary();
        if (summary == null){
            summary = QPIApplication.getContext().getString(R.string.summary_video);
        }
       return summary;
    }

}
