// Stand-in for the iFlytek speech and face SDK's FaceRequest (closed SDK, no registry serves it): there is no face service, so each request ends with an error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FaceRequest {
    /** The SDK's code for a service that cannot be reached. */
    private static final int ERROR_NO_NETWORK = 20001;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();

    public FaceRequest(Context context) {
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int sendRequest(byte[] image, final RequestListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompleted(new SpeechError(ERROR_NO_NETWORK, "\u4eba\u8138\u8bc6\u522b\u670d\u52a1\u4e0d\u53ef\u7528"));
                }
            }
        });
        return 0;
    }
}
