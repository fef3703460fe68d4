// Stand-in for the iFlytek speech and face SDK's FaceDetector (closed SDK, no registry serves it): offline tracking
// reports one face in the middle of any frame that is not blank (all bytes equal), none otherwise.
package com.iflytek.cloud;

import android.content.Context;

public class FaceDetector {
    private FaceDetector() {
    }

    public static FaceDetector createDetector(Context context, String params) {
        return new FaceDetector();
    }

    public String trackNV21(byte[] nv21, int width, int height, int isAlign, int rotation) {
        boolean blank = true;
        int n = Math.min(nv21 == null ? 0 : nv21.length, width * height);
        for (int i = 1; i < n && blank; i++) {
            blank = nv21[i] == nv21[0];
        }
        if (blank) {
            return "{\"ret\":0,\"face\":[]}";
        }
        return "{\"ret\":0,\"face\":[{\"position\":{\"left\":" + width / 4 + ",\"top\":" + height / 4
                + ",\"right\":" + width * 3 / 4 + ",\"bottom\":" + height * 3 / 4 + "}}]}";
    }

    public boolean destroy() {
        return true;
    }
}
