/*
 * Wraps a sound message; unless revoked, when the sender's revoke notice is used, its summary is
 * the summary_voice string read from the application context on each call.
 */
package com.talvifen.ui.immessage;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.tencent.imsdk.TIMMessage;

public class VoiceMessage extends ChatMessage {

    private static final String TAG = "VoiceMessage";

    public VoiceMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public String getSummary() {

        String summary = getRevokedSummary();
        if (summary == null){
            summary = QPIApplication.getContext().getString(R.string.summary_voice);
        }
        return summary;
    }
}
