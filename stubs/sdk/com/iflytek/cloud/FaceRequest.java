// Stand-in for the iFlytek speech and face SDK's FaceRequest (closed SDK, no registry serves it): a face registered
// (sst=reg) under an auth_id is kept in this process; verify (sst=verify) answers verf=true when the picture is the
// registered one (same bytes), error 10116 when the auth_id has no face, and an empty picture is an error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FaceRequest {
    /** The SDK's codes: no face in the picture, auth_id not registered, auth_id already registered. */
    private static final int ERROR_NO_FACE = 11700;
    private static final int ERROR_NOT_REGISTERED = 10116;
    private static final int ERROR_REGISTERED = 10121;

    private static final Map<String, byte[]> FACES = new HashMap<String, byte[]>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();

    public FaceRequest(Context context) {
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int sendRequest(final byte[] image, final RequestListener listener) {
        final String sst = params.get("sst");
        final String authId = params.get("auth_id");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                String json = null;
                SpeechError error = null;
                synchronized (FACES) {
                    byte[] known = FACES.get(authId);
                    if (image == null || image.length == 0) {
                        error = new SpeechError(ERROR_NO_FACE, "no face");
                    } else if ("reg".equals(sst)) {
                        if (known != null && !Arrays.equals(known, image)) {
                            error = new SpeechError(ERROR_REGISTERED, "auth_id registered");
                        } else {
                            FACES.put(authId, image.clone());
                            json = "{\"ret\":0,\"sst\":\"reg\",\"rst\":\"success\"}";
                        }
                    } else if ("verify".equals(sst)) {
                        if (known == null) {
                            error = new SpeechError(ERROR_NOT_REGISTERED, "auth_id not registered");
                        } else {
                            json = "{\"ret\":0,\"sst\":\"verify\",\"rst\":\"success\",\"verf\":" + Arrays.equals(known, image) + "}";
                        }
                    }
                }
                if (json != null) {
                    listener.onBufferReceived(json.getBytes(StandardCharsets.UTF_8));
                }
                listener.onCompleted(error);
            }
        });
        return 0;
    }
}
