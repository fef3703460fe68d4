package com.selnedor.util;

import android.graphics.Bitmap;

/**
 * 头像下载异步线程监听接口
 *
 */
public interface ImageDownloadListener {
    /**
     * 在下载成功后执行
     * @param uid
     * @param pNo
     * @param url
     * @param renMaiUUID
     * @param bitmap
     */

    public void onDownloadSucceeded(int uid, int pNo, String url, String renMaiUUID, Bitmap bitmap);

    /**
     * 在下载失败后执行
     * @param uid
     * @param pNo
     * @param url
     * @param tag
     */
    public void onDownloadFailed(int uid, int pNo, String url, String tag);
}
