/*
 * Wraps a video message; its summary is the revoke notice when revoked, otherwise summary_video,
 * the same string UgcMessage shows.
 */
package com.talvifen.ui.immessage;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.tencent.imsdk.TIMMessage;

/**
 * 视频消息类
 */
public class VideoMessage extends ChatMessage{

    private static final String TAG = "VideoMessage";

    public VideoMessage(TIMMessage message) {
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
