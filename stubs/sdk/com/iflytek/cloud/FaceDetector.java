// Stand-in for the iFlytek speech and face SDK's FaceDetector (closed SDK, no registry serves it): offline detection is not available, so createDetector gives null.
package com.iflytek.cloud;

import android.content.Context;

public class FaceDetector {
    private FaceDetector() {
    }

    /** Null, as the SDK answers where offline face detection is not supported. */
    public static FaceDetector createDetector(Context context, String params) {
        return null;
    }

    public String trackNV21(byte[] nv21, int width, int height, int isAlign, int rotation) {
        return "";
    }

    public boolean destroy() {
        return true;
    }
}
