/*
 * Coordinates data sync for the app's feature modules. It decides from saved preferences and
 * permission checks which modules a user may sync, then runs a base sync followed by per-module
 * sync tasks on a shared thread pool. autoSync checks the stored in-progress flags and the last
 * sync time before calling startSync, which gathers module ids through collectModules and passes
 * them to syncSelectedModules. Progress is reported with broadcast intents. State is shared with
 * the rest of the app through QPIApplication preference keys, such as LAST_SYNC_REMIND_TIME and
 * the four flags that markSyncInProgress sets and markSyncFinished clears.
 */
package com.talvifen.data.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.record.sync.DeviceSyncTask;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.leave.ui.sync.LeaveSyncTask;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.model.Module;
import com.talvifen.pn.R;
import com.talvifen.storehouse.sync.StoreHouseSyncTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.data.sync.FullSyncTask;

import java.util.ArrayList;
import java.util.Date;

public class DataSyncManager {

    /**
     * Module ids put into the moduleIds lists by collectModules and checked with contains() in
     * syncSelectedModules to decide which module tasks are queued.
     */
    public static final int QPI_VERIFY_SYNC_TASK = 0;
    public static final int QPI_MAINTAIN_SYNC_TASK = 1;
    public static final int QPI_EQUIPMENT_SYNC_TASK = 2;
    public static final int QPI_EQUIPMENT_RECORD_SYNC_TASK = 3;
    public static final int QPI_STORE_HOUSE_SYNC_TASK = 4;
    public static final int QPI_LEAVE_SYNC_TASK = 5;

    /**
     * The value is in seconds (6 * 60 * 60 = 21600), so autoSync divides it by 60 to compare
     * against a minute count of 360.
     */
    public static final int AUTO_SYNC_TIME = 6 * 60 * 60;// 6小时
    /**
     * Action strings for the broadcasts sent around a sync run, so receivers can follow its start
     * and whether the base sync succeeded or failed.
     */
    public static final String SYNC_DATA_START_ACTION = "SYNC_DATA_START_ACTION";
    public static final String SYNC_DATA_BASE_SUCCESS_ACTION = "SYNC_DATA_BASE_SUCCESS_ACTION";
    public static final String SYNC_DATA_BASE_FAILURE_ACTION = "SYNC_DATA_BASE_FAILURE_ACTION";
    public static final String SYNC_DATA_FINISH_ACTION = "SYNC_DATA_FINISH_ACTION";
    public static final String SYNC_DATA_NETWORK_UNAVAILABLE_ACTION = "SYNC_DATA_NETWORK_UNAVAILABLE_ACTION";

    /**
     * Starts a full sync only when three conditions hold: no sync is flagged as running, enough
     * time has passed since the last start, and a user id is stored.
     */
    public static void autoSync(Context context) {
        boolean isSyncAll = QPIApplication.getBoolean("isSyncAllData", false);
        // When isSyncAllData is true, that alone counts as in progress; otherwise the
        // IS_SYNC_IN_PROGRESS flag decides.
        boolean isProgress = isSyncAll ? isSyncAll : QPIApplication.getBoolean("IS_SYNC_IN_PROGRESS", false);
        // A missing timestamp reads as 0.
        long timeTemp = QPIApplication.getLong("LAST_SYNC_REMIND_TIME", 0l);
        // With AUTO_SYNC_TIME at 21600 seconds, the helper's result must reach 21600 / 60 = 360
        // before a sync starts; the userId check keeps a signed-out app from syncing.
        if (!isProgress && AppUtils.minutesBetween(new Date().getTime(), timeTemp) >= AUTO_SYNC_TIME / 60 && QPIApplication.sharedPreferences.contains("userId")) {
            startSync(context);
        }
    }

    /**
     * Syncs every module the user is allowed to sync. The display list is passed as null, so
     * collectModules builds its own copy and only the ids are kept.
     */
    public static void startSync(Context context) {
        ArrayList<Integer> modules = new ArrayList<>();
        collectModules(context, null, modules);
        syncSelectedModules(context, modules);
    }


    /**
     * Runs a sync for the given module ids; a null list does nothing at all, not even the start
     * broadcast.
     */
    public static void syncSelectedModules(final Context context, final ArrayList<Integer> moduleIds) {
        if (moduleIds != null) {
            context.sendBroadcast(new Intent(SYNC_DATA_START_ACTION));
            // Saving the start time here is what makes autoSync wait another 360 minutes before
            // triggering again.
            QPIApplication.saveLong("LAST_SYNC_REMIND_TIME", new Date().getTime());
            markSyncInProgress();

            // The pool is reset before the first task is queued, so the base sync and the module
            // tasks queued after it all go to the pool as it stands after this call.
            ThreadPools.resetSyncPool();
            ThreadPools.SYNC_THREAD_POOL.execute(new Runnable() {
                @Override
                public void run() {
                    // The base sync runs first on a pool thread; the module tasks are only queued
                    // if it returns true.
                    if (!new DataSyncTask(context, null).syncAll(true)) {
                        // On failure only the failure broadcast is sent and no module task is
                        // queued.
                        Intent stopMsg = new Intent(SYNC_DATA_BASE_FAILURE_ACTION);
                        context.sendBroadcast(stopMsg);
                    } else {
                        Intent stopMsg = new Intent(SYNC_DATA_BASE_SUCCESS_ACTION);
                        context.sendBroadcast(stopMsg);
                        // A Handler bound to the main looper moves the queuing step onto the main
                        // thread; sendEmptyMessage(0) triggers handleMessage once.
                        new Handler(Looper.getMainLooper()){

                            @Override
                            public void handleMessage(Message msg) {
                                // Each selected id queues its own task on the same pool, in the
                                // order of these checks.
                                if (moduleIds.contains(QPI_VERIFY_SYNC_TASK)) {
                                    FullSyncTask fullSyncTask = new FullSyncTask(context, null);
                                    ThreadPools.SYNC_THREAD_POOL.execute(fullSyncTask);
                                }
                                if (moduleIds.contains(QPI_MAINTAIN_SYNC_TASK)) {
                                    // The IS_UPDATED_TASK flag is cleared before the maintenance
                                    // task is queued.
                                    QPIApplication.saveBoolean(AppConstants.IS_UPDATED_TASK, false);
                                    MaintainOrderSyncTask maintainOrderSyncTask = new MaintainOrderSyncTask(context, null);
                                    ThreadPools.SYNC_THREAD_POOL.execute(maintainOrderSyncTask);
                                }
                                if (moduleIds.contains(QPI_EQUIPMENT_SYNC_TASK)) {
                                    EquipmentSyncTask2 equipmentSyncTask = new EquipmentSyncTask2(context, null);
                                    ThreadPools.SYNC_THREAD_POOL.execute(equipmentSyncTask);
                                }
                                if (moduleIds.contains(QPI_EQUIPMENT_RECORD_SYNC_TASK)) {
                                    DeviceSyncTask deviceSyncTask = new DeviceSyncTask(context, null);
                                    ThreadPools.SYNC_THREAD_POOL.execute(deviceSyncTask);
                                }
                                if (moduleIds.contains(QPI_STORE_HOUSE_SYNC_TASK)) {// 仓库盘点
                                    StoreHouseSyncTask storeHouseSyncTask = new StoreHouseSyncTask(context, null);
                                    ThreadPools.SYNC_THREAD_POOL.execute(storeHouseSyncTask);
                                }
                                if (moduleIds.contains(QPI_LEAVE_SYNC_TASK)) {// 请假管理
                                    LeaveSyncTask leaveSyncTask = new LeaveSyncTask(context, null);
                                    ThreadPools.SYNC_THREAD_POOL.execute(leaveSyncTask);
                                }
                            }
                        }.sendEmptyMessage(0);

                    }
                }
            });
        }
    }

    /**
     * Appends one display Module per feature the user has permission for, in a fixed order, using
     * general permissions only and not sync permissions. A null list is ignored, and calling twice
     * on the same list adds each entry again.
     */
    public static void addAvailableModules(Context context, ArrayList<Module> modules) {
        if (modules != null) {
            QPIApplication.getPreference("permission", "");
            //项目巡检
            if (AppUtils.hasPermission("xiangmu")) {
                Module module = new Module();
                module.setText(R.string.project_inspect);
                module.setDrawable(R.drawable.project_verify_a);
                module.setName("xiangmu");
                modules.add(module);
            }
            //公司巡检
            if (AppUtils.hasPermission("gongsi")) {
                Module module = new Module();
                module.setText(R.string.company_inspect);
                module.setDrawable(R.drawable.company_inspect_a);
                module.setName("gongsi");
                modules.add(module);
            }
            //问题跟踪
            if (AppUtils.hasPermission("wentigenzong")) {
                Module module = new Module();
                module.setText(R.string.problem_trace);
                module.setDrawable(R.drawable.problem_track_a);
                module.setName("wentigenzong");
                modules.add(module);
            }
            //巡检、报事
            if (AppUtils.hasPermission("renwu") || AppUtils.hasPermission("baoshi")) {
                Module module = new Module();
                module.setText(R.string.distribution_task);
                module.setDrawable(R.drawable.distribution_task_a);
                module.setName("renwu");
                modules.add(module);
            }
            //维修
            if (AppUtils.hasPermission("weixiu")) {
                Module module = new Module();
                module.setName(context.getResources().getString(R.string.maintain));
                module.setText(R.string.maintain);
                module.setDrawable(R.drawable.maintain_a);
                module.setName("weixiu");
                modules.add(module);
            }
            //设备巡检
            if (AppUtils.hasPermission("shebeixunjian") || AppUtils.hasPermission("shebeiweibao")) {
                Module module = new Module();
                module.setText(R.string.equip_inspect_text);
                module.setDrawable(R.drawable.equip_inspect_a);
                module.setName("shebeixunjian");
                modules.add(module);
            }
            //安防
            if (AppUtils.hasPermission("anfang")) {
                Module module = new Module();
                module.setText(R.string.security_and_patrol);
                module.setDrawable(R.drawable.security_inspection_a);
                module.setName("anfang");
                modules.add(module);
            }
            //请假
            if (AppUtils.hasPermission("xiujia")) {
                Module module = new Module();
                module.setName("xiujia");
                module.setText(R.string.leave_request);
                module.setDrawable(R.drawable.leave_request_a);
                modules.add(module);
            }
            //仓库管理
            if (AppUtils.hasPermission("cangku")) {
                Module module = new Module();
                module.setName("cangku");
                module.setText(R.string.storehouse_goods_title);
                module.setDrawable(R.drawable.store_house);
                modules.add(module);
            }

        }
    }

    /**
     * Fills the display modules and the matching sync ids. Each feature counts only if both
     * hasSyncPermission and hasPermission pass for it. Either list may be null: a local list is
     * created in its place, so callers can ask for just one. If both are null, nothing happens.
     */
    public static void collectModules(Context context, ArrayList<Module> modules, ArrayList<Integer> moduleIds) {
        if (modules != null || moduleIds != null) {
            if (modules == null) {
                modules = new ArrayList<>();
            }

            if (moduleIds == null) {
                moduleIds = new ArrayList<>();
            }

            QPIApplication.getPreference("permission", "");

            String permission = QPIApplication.getPreference("syncPermission", "");
            if (permission != null) {
                // The four inspection-type features share one sync id and one merged Module entry,
                // which is added if any of them qualifies.
                if ((AppUtils.hasSyncPermission("xiangmu") && AppUtils.hasPermission("xiangmu")) || (AppUtils.hasSyncPermission("gongsi") && AppUtils.hasPermission("gongsi"))
                        || (AppUtils.hasSyncPermission("wentigenzong") && AppUtils.hasPermission("wentigenzong")) || (AppUtils.hasSyncPermission("renwu") && AppUtils.hasPermission("renwu")) || (AppUtils.hasSyncPermission("baoshi") && AppUtils.hasPermission("baoshi"))) {
                    moduleIds.add(QPI_VERIFY_SYNC_TASK);
                    Module module = new Module();
                    // The name is built by appending each qualifying feature, while text and
                    // drawable end up set by the last one that matched. Example: with only gongsi
                    // and wentigenzong granted, the name is " " + company + " " + problem, and the
                    // text is problem_trace.
                    String name = "";
                    if (AppUtils.hasSyncPermission("xiangmu") && AppUtils.hasPermission("xiangmu")) {
                        name += context.getResources().getString(R.string.project_inspect);
                        module.setText(R.string.project_inspect);
                        module.setDrawable(R.drawable.project_verify_a);
                    }
                    if (AppUtils.hasSyncPermission("gongsi") && AppUtils.hasPermission("gongsi")) {
                        name += " " + context.getResources().getString(R.string.company_inspect);
                        module.setText(R.string.company_inspect);
                        module.setDrawable(R.drawable.company_inspect_a);
                    }
                    if (AppUtils.hasSyncPermission("wentigenzong") && AppUtils.hasPermission("wentigenzong")) {
                        name += " " + context.getResources().getString(R.string.problem_trace);
                        module.setText(R.string.problem_trace);
                        module.setDrawable(R.drawable.problem_track_a);
                    }
                    if ((AppUtils.hasSyncPermission("renwu") && AppUtils.hasPermission("renwu")) || (AppUtils.hasSyncPermission("baoshi") && AppUtils.hasPermission("baoshi"))) {
                        name += " " + context.getResources().getString(R.string.distribution_task);
                        module.setText(R.string.distribution_task);
                        module.setDrawable(R.drawable.distribution_task_a);
                    }
                    module.setName(name);
                    modules.add(module);
                }
                if (AppUtils.hasSyncPermission("weixiu") && AppUtils.hasPermission("weixiu")) {
                    Module module = new Module();
                    module.setName(context.getResources().getString(R.string.maintain));
                    module.setText(R.string.maintain);
                    module.setDrawable(R.drawable.maintain_a);
                    modules.add(module);
                    moduleIds.add(QPI_MAINTAIN_SYNC_TASK);
                }
                // Equipment inspection and security patrol share the equipment sync id and one
                // merged entry; shebeiweibao counts only together with the shebeixunjian sync
                // permission.
                if ((AppUtils.hasSyncPermission("shebeixunjian") && AppUtils.hasPermission("shebeixunjian")) || (AppUtils.hasSyncPermission("shebeixunjian") && AppUtils.hasPermission("shebeiweibao")) || (AppUtils.hasSyncPermission("anfang") && AppUtils.hasPermission("anfang"))) {
                    Module module = new Module();
                    String name = "";
                    // Names are merged in the same way as the inspection group, with the security
                    // entry's text and drawable winning when both apply.
                    if ((AppUtils.hasSyncPermission("shebeixunjian") && AppUtils.hasPermission("shebeixunjian")) || (AppUtils.hasSyncPermission("shebeixunjian") && AppUtils.hasPermission("shebeiweibao"))) {
                        name += context.getResources().getString(R.string.equip_inspect_text);
                        module.setText(R.string.equip_inspect_text);
                        module.setDrawable(R.drawable.equip_inspect_a);
                    }
                    if (AppUtils.hasSyncPermission("anfang") && AppUtils.hasPermission("anfang")) {
                        name += " " + context.getResources().getString(R.string.security_and_patrol);
                        module.setText(R.string.security_and_patrol);
                        module.setDrawable(R.drawable.security_inspection_a);
                    }
                    module.setName(name);
                    modules.add(module);
                    moduleIds.add(QPI_EQUIPMENT_SYNC_TASK);
                }
                // Leave and storehouse are added in this order, so their ids appear as 5 then 4 in
                // the list.
                if (AppUtils.hasSyncPermission("xiujia") && AppUtils.hasPermission("xiujia")) {
                    Module module = new Module();
                    module.setName(context.getResources().getString(R.string.leave_request));
                    module.setText(R.string.leave_request);
                    module.setDrawable(R.drawable.leave_request_a);
                    modules.add(module);
                    moduleIds.add(QPI_LEAVE_SYNC_TASK);
                }
                if (AppUtils.hasSyncPermission("cangku") && AppUtils.hasPermission("cangku")){
                    Module module = new Module();
                    module.setName(context.getResources().getString(R.string.storehouse_goods_title));
                    module.setText(R.string.storehouse_goods_title);
                    module.setDrawable(R.drawable.store_house);
                    modules.add(module);
                    moduleIds.add(QPI_STORE_HOUSE_SYNC_TASK);
                }
            }
        }
    }

    /**
     * Sets the four preference flags that autoSync and other code read to tell that a sync is
     * under way.
     */
    public static void markSyncInProgress() {
        QPIApplication.saveBoolean("isSyncAllData", true);
        QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", true);
        QPIApplication.saveBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", true);
        QPIApplication.saveBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS", true);
    }

    /**
     * Clears the same four flags that markSyncInProgress sets, so a later autoSync is no longer
     * blocked by them.
     */
    public static void markSyncFinished() {
        QPIApplication.saveBoolean("isSyncAllData", false);
        QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", false);
        QPIApplication.saveBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false);
        QPIApplication.saveBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS", false);
    }

}
