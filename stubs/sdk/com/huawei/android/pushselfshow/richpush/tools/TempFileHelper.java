// Stand-in for the Huawei push SDK's TempFileHelper (closed SDK, no registry serves it).
package com.huawei.android.pushselfshow.richpush.tools;

public class TempFileHelper {
    private TempFileHelper() {
    }

    /** A new file name with the extension of the MIME type, e.g. "1700000000000.zip" for application/zip. */
    public static String createFileName(String mimeType) {
        String ext = mimeType == null ? "" : mimeType.substring(mimeType.lastIndexOf('/') + 1);
        return System.currentTimeMillis() + (ext.length() == 0 ? "" : "." + ext);
    }
}
