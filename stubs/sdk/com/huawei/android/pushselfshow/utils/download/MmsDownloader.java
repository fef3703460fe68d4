// Stand-in for the Huawei push SDK's MmsDownloader (closed SDK, no registry serves it): a plain HTTP download.
package com.huawei.android.pushselfshow.utils.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MmsDownloader {
    /**
     * Downloads url into a new folder of the cache holding only fileName; returns the file's path,
     * or null when the download fails.
     */
    public String download(Context context, String url, String fileName) {
        File dir = new File(context.getCacheDir(), "pushselfshow/" + System.nanoTime());
        File file = new File(dir, new File(fileName).getName());
        HttpURLConnection connection = null;
        try {
            if (!dir.mkdirs()) {
                return null;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
