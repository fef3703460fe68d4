/*
 * Holds task feature switches in two places: public static flags that other code reads directly,
 * and SharedPreferences values read through a lazily created singleton. loadSettings resets three
 * of the flags to true, overwrites them from the "1"/"0" rows of the provider's system-setting
 * table, and then commits all three to the preferences. The instance getters read preference keys
 * with their own defaults, so they reflect the table only after loadSettings has committed.
 */
package com.talvifen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;

public class ConfigManager{

    public static boolean IS_QPI_TASK_DONT_ASSOCIATE_QPI = true;

    /**
     * loadSettings neither reads nor writes this flag, so it keeps whatever value was last
     * assigned to it.
     */
    public static boolean IS_TASK_LIST_CANT_OPERATION_ENABLE = false;

    public static boolean IS_MAINTAIN_TASK_DISPOSE_ENABLED = true;

    public static boolean IS_MAINTAIN_TASK_NEW_ENABLED = true;

    /**
     * Copied once from QPIApplication.sharedPreferences in the constructor, so that field must
     * already be set when getInstance is first called.
     */
    private SharedPreferences configuration ;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile ConfigManager instance;

    private ConfigManager(){
        configuration = QPIApplication.sharedPreferences;
    }

    public static ConfigManager getInstance(){
        if(instance == null){
            synchronized(ConfigManager.class){
                // The second check inside the lock stops two threads that both saw null from
                // creating two instances.
                if(instance == null){
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public boolean isMaintainTaskDisposeEnabled(){
        return configuration.getBoolean("IS_MAINTAIN_TASK_DISPOSE_ENABLED",
                true);
    }

    /**
     * loadSettings does not write this key, so this returns false while the key is absent.
     */
    public boolean isMaintainTaskOutOfContract(){
        return configuration.getBoolean("IS_MAINTAIN_TASK_OUTOF_CONTRACT",
                false);
    }

    public boolean isMaintainTaskNewEnabled(){
        return configuration.getBoolean("IS_MAINTAIN_TASK_NEW_ENABLED",
                true);
    }

    public static void loadSettings(Context context) {
        SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
        // Reset before reading the table so that a missing row, an empty value or a value other
        // than "1"/"0" leaves the flag true.
        IS_QPI_TASK_DONT_ASSOCIATE_QPI = true;
        IS_MAINTAIN_TASK_DISPOSE_ENABLED = true;
        IS_MAINTAIN_TASK_NEW_ENABLED = true;
        Cursor cursor = context.getContentResolver().query(
                QPIPhoneProvider.SYS_SETTING_TABLE_URI, null, null, null,
                null);
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it past the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String key = cursor.getString(cursor
                        .getColumnIndex("settingName"));
                String value = cursor.getString(cursor
                        .getColumnIndex("settingState"));
                if (!AppUtils.isEmpty(key)) {
                    if ("isQPITaskDontAssociateQPI"
                            .equals(key)) {
                        if (AppUtils.isEmpty(value)) {
                            // The row is advanced before continue; without this moveToNext the
                            // loop would read the same row forever.
                            cursor.moveToNext();
                            continue;
                        }
                        // Only "1" and "0" change the flag; for example "yes" leaves it at the
                        // true set above.
                        if ("1".equals(value)) {
                            IS_QPI_TASK_DONT_ASSOCIATE_QPI = true;
                        } else if ("0".equals(value)) {
                            IS_QPI_TASK_DONT_ASSOCIATE_QPI = false;
                        }
                    } else if ("isDestroyTaskByApp"
                            .equals(key)) {
                        if (AppUtils.isEmpty(value)) {
                            cursor.moveToNext();
                            continue;
                        }
                        if ("1".equals(value)) {
                            IS_MAINTAIN_TASK_DISPOSE_ENABLED = true;
                        } else if ("0".equals(value)) {
                            IS_MAINTAIN_TASK_DISPOSE_ENABLED = false;
                        }
                    }
                    else if("isCreateMaintainTask".equals(key)){
                        if (AppUtils.isEmpty(value)) {
                            cursor.moveToNext();
                            continue;
                        }
                        if ("1".equals(value)) {
                            IS_MAINTAIN_TASK_NEW_ENABLED = true;
                        } else if ("0".equals(value)) {
                            IS_MAINTAIN_TASK_NEW_ENABLED = false;
                        }
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // Written even when the query returned null, so the preferences then hold true for all
        // three.
        editor.putBoolean("IS_QPI_TASK_DONT_ASSOCIATE_QPI",
                IS_QPI_TASK_DONT_ASSOCIATE_QPI);
        editor.putBoolean("IS_MAINTAIN_TASK_DISPOSE_ENABLED",
                IS_MAINTAIN_TASK_DISPOSE_ENABLED);
        editor.putBoolean("IS_MAINTAIN_TASK_NEW_ENABLED", IS_MAINTAIN_TASK_NEW_ENABLED);
        // commit writes synchronously, so getters called after loadSettings returns see the new
        // values.
        editor.commit();
    }
}
