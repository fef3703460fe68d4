/*
 * Callback contract with one method that is called when a sync completes.
 */
package com.talvifen.data.net;

public interface SyncCallback {

    void onSyncComplete();
}
