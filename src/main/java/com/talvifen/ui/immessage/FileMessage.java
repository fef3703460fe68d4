/*
 * Wraps a file message; its summary is the revoke notice when revoked, otherwise the summary_file
 * string from the application context.
 */
package com.talvifen.ui.immessage;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.tencent.imsdk.TIMMessage;

public class FileMessage extends ChatMessage{

    public FileMessage(TIMMessage message){
        this.message = message;
    }

    @Override
    public String getSummary() {
        String summary = getRevokedSummary();

        if (summary == null){
            summary = QPIApplication.getContext().getString(R.string.summary_file);
        }
        return summary;
    }

}
