// Stand-in for the iFlytek speech and face SDK's RequestListener (closed SDK, no registry serves it).
package com.iflytek.cloud;

import android.os.Bundle;

public interface RequestListener {
    void onEvent(int eventType, Bundle params);

    void onBufferReceived(byte[] buffer);

    void onCompleted(SpeechError error);
}
