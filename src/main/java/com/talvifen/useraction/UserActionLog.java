/*
 * Records user actions tagged with a module code and a sub-module tag, buffering them as
 * content-provider inserts and writing them in batches. log sends each recognised module code to a
 * builder that fills moduleName, subModuleName and logContent. The builder hands the row to
 * insertLog, which adds the account and a timestamp, queues the insert and flushes once the shared
 * buffer reaches its threshold. flushPending writes any remainder, and deleteOldLogs prunes stored
 * rows for the current account.
 */
package com.talvifen.useraction;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

public class UserActionLog {

    /**
     * Shared pending-insert buffer. insertLog and flushPending touch it only while holding the
     * UserActionLog.class lock. Entries still here are not in the database yet.
     */
    static ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();

    /**
     * The batch is written when the buffer reaches this size. For example, 19 calls stay in memory
     * and the 20th triggers applyBatch.
     */
    private static final int maxRefreshCount = 20;

    /**
     * Matching is exact and case-sensitive, so "xmhc" or a null modelName falls to the else
     * branch, which only writes to logcat and stores nothing.
     */
    public static void log(String modelName, String tag, String logContent) {
        if ("XMHC".equals(modelName)) {
            logXmhc(tag, logContent);
        }
        else if ("ZXHC".equals(modelName)) {
            logZxhc(tag, logContent);
        }
        else if ("WXGL".equals(modelName)) {
            logWxgl(tag, logContent);
        }
        else if ("SBXJ".equals(modelName)) {
            logSbxj(tag, logContent);
        }
        else if ("SBLR".equals(modelName)) {
            logSblr(tag, logContent);
        }
        else if ("AFXL".equals(modelName)) {
            logAfxl(tag, logContent);
        }
        else if ("XXTZ".equals(modelName)) {
            logXxtz(tag, logContent);
        }
        else if ("ATTH".equals(modelName)) {
            logAtth(tag, logContent);
        }
        else if ("HTTP".equals(modelName)) {
            logHttp(tag, logContent);
        }
        else {
            Log.i("UserActionLog", "unknow module");
        }
    }

    /**
     * Each per-module builder below makes the same three-column row and differs only in the
     * moduleName constant it writes.
     */
    private static void logHttp(String tag, String logContent) {
        ContentValues values = new ContentValues();
        values.put("moduleName", "HTTP");
        values.put("subModuleName", tag);
        values.put("logContent", logContent);
        insertLog(values);
    }

    private static void logXmhc(String tag, String logContent) {
        ContentValues values = new ContentValues();
        values.put("moduleName", "XMHC");
        values.put("subModuleName", tag);
        values.put("logContent", logContent);
        insertLog(values);
    }

    private static void logZxhc(String tag, String logContent) {
        ContentValues values = new ContentValues();
        values.put("moduleName", "ZXHC");
        values.put("subModuleName", tag);
        values.put("logContent", logContent);
        insertLog(values);
    }

    private static void logWxgl(String tag, String logContent) {
        ContentValues values = new ContentValues();
        values.put("moduleName", "WXGL");
        values.put("subModuleName", tag);
        values.put("logContent", logContent);
        insertLog(values);
    }

    private static void logSbxj(String tag, String logContent) {
        ContentValues values = new ContentValues();
        values.put("moduleName", "SBXJ");
        values.put("subModuleName", tag);
        values.put("logContent", logContent);
        insertLog(values);
    }

    private static void logSblr(String tag, String logContent) {
        ContentValues values = new ContentValues();
        values.put("moduleName", "SBLR");
        values.put("subModuleName", tag);
        values.put("logContent", logContent);
        insertLog(values);
    }

    private static void logAfxl(String tag, String logContent) {
        ContentValues values = new ContentValues();
        values.put("moduleName", "AFXL");
        values.put("subModuleName", tag);
        values.put("logContent", logContent);
        insertLog(values);
    }

    private static void logXxtz(String tag, String logContent) {
        ContentValues values = new ContentValues();
        values.put("moduleName", "XXTZ");
        values.put("subModuleName", tag);
        values.put("logContent", logContent);
        insertLog(values);
    }

    private static void logAtth(String tag, String logContent) {
        ContentValues values = new ContentValues();
        values.put("moduleName", "ATTH");
        values.put("subModuleName", tag);
        values.put("logContent", logContent);
        insertLog(values);
    }

    /**
     * Adding the account and timestamp inside the lock keeps buffer order consistent with
     * printTime order across threads.
     */
    private static void insertLog(ContentValues values) {
        synchronized (UserActionLog.class) {
            values.put("userAccount",
                    QPIApplication.getPreference("userAccount", ""));
            // Millisecond precision keeps entries written in the same second in distinct, ordered
            // timestamps, and deleteOldLogs filters on this same column.
            values.put("printTime",
                    AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss:SSS"));
            opts.add(ContentProviderOperation.newInsert(QPIPhoneProvider.USER_ACTION_TABLE_URI)
                    .withValues(values).build());
            // pending inserts are written in one batch once enough have piled up
            if (opts.size() >= maxRefreshCount) {
                try {
                    ContentResolver resolver = QPIApplication.getContext().getContentResolver();
                    // If this throws, the exception is dropped and opts keeps its contents. Its
                    // size then stays at or above 20, so every later insert retries the whole
                    // batch plus the new entry.
                    resolver.applyBatch("com.talvifen.provider.qpiprovider.phone", opts);
                    // Reached only after applyBatch returns, so the buffer is emptied only once
                    // its operations have been applied.
                    opts.removeAll(opts);
                } catch (RemoteException e) {
                } catch (OperationApplicationException e) {
                }
            }
            // Echoed to logcat on every call, whether or not the buffer was written this time.
            Log.i("UserAction",
                    values.get("printTime")
                            + ":"
                            + values.get("logContent"));
        }
    }

    /**
     * flush the pending UserAction
     */
    public static void flushPending() {
        // Writes whatever is pending even below the threshold, so entries are not left waiting for
        // a 20th insert. As in insertLog, a failed batch is kept for the next attempt.
        synchronized (UserActionLog.class) {
            if (opts.size() > 0) {
                try {
                    ContentResolver resolver = QPIApplication.getContext().getContentResolver();
                    resolver.applyBatch("com.talvifen.provider.qpiprovider.phone", opts);
                    opts.removeAll(opts);
                } catch (RemoteException e) {
                } catch (OperationApplicationException e) {
                }
            }
        }
    }

    /**
     * Deletes the current account's stored rows whose printTime sorts before the cutoff from
     * AppUtils.getDayStartOffset(-3). Inserts still pending in opts are untouched.
     */
    public static void deleteOldLogs() {
        // This runs without the class lock. The account and cutoff are bound as strings, so the
        // comparison depends on the cutoff text sharing printTime's format.
        String selection = "userAccount=? AND printTime<?";
        String[] selectionArgs = new String[] {
                String.valueOf(QPIApplication.getPreference("userAccount", "")),
                String.valueOf(AppUtils.getDayStartOffset(-3))
        };
        QPIApplication.getContext().getContentResolver()
                .delete(QPIPhoneProvider.USER_ACTION_TABLE_URI, selection, selectionArgs);
    }
}
