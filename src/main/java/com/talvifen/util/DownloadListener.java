/*
 * Callback that DownloadTask invokes once a download finishes, successful or not.
 */
package com.talvifen.util;

public interface DownloadListener {

	public void onDownloadComplete();
}
