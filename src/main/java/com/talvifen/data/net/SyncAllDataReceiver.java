/*
 * Detects the end of a full sync by counting per-module progress broadcasts against the module
 * list, then logs, resets and calls DataSyncManager.markSyncFinished. A start broadcast resets the
 * counter, and a base failure ends the sync at once.
 */
package com.talvifen.data.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvifen.useraction.UserActionLog;

import java.util.ArrayList;
import java.util.Date;

public class SyncAllDataReceiver extends BroadcastReceiver {

    private static int finishCount = 0;
    private ArrayList<Integer> syncModuleList = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        if ("ACTION_SYNC_DATA_PROGRESS".equals(action)) {
            if (syncModuleList.size() <= 0) {
                DataSyncManager.collectModules(context, null, syncModuleList);
            }
            // A missing extra defaults to 100 and counts as finished. Example: with 3 modules,
            // progress 40 adds nothing, and three broadcasts of 100 or -1 end the sync; if the
            // list stays empty, the first progress broadcast ends it.
            int progress = intent.getIntExtra("progress", 100);
            if (progress == 100 || progress == -1) {
                finishCount++;
            }
            if (finishCount >= syncModuleList.size()) {
                UserActionLog.log("XMHC","Sync", "自动同步同步结束:" + new Date().getTime());
                finishCount = 0;
                syncModuleList.clear();
                DataSyncManager.markSyncFinished();
            }
        } else if ("SYNC_DATA_START_ACTION".equals(action)) {
            finishCount = 0;
        } else if ("SYNC_DATA_BASE_FAILURE_ACTION".equals(action)) {
            DataSyncManager.markSyncFinished();
        }
    }
}
