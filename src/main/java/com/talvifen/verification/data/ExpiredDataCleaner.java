/*
 * Deletes expired local data in one pass: submitted task rows more than 30 days old, with their
 * detail and attachment rows; company tasks in status '0' whose end date is more than 30 days
 * past; and files in the app file directory not modified for more than 30 days. Task and
 * company-task deletes are gathered as ContentProviderOperations in one list, which
 * deleteAttachmentsForTask also appends to, and the list is applied with a single applyBatch. Old
 * files are removed directly after the batch. Two helpers turn a "yyyy-MM-dd" or "yyyy-MM-dd
 * HH:mm:ss" string into whole days elapsed.
 */
package com.talvifen.verification.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 过期数据清理器。
 * 负责删除超过30天的任务、公司任务和本地文件。
 */
public class ExpiredDataCleaner {

    private Context mContext;
    private String mUserAccount = null;
    private String mUserId = null;
    private ContentResolver contentResolver = null;

    /**
     * Account and id are read from preferences once, at construction, while cleanExpiredData reads
     * userName from preferences again on each call.
     */
    public ExpiredDataCleaner(Context context) {
        mContext = context;
        mUserAccount = QPIApplication.getPreference("userAccount", "");
        mUserId = QPIApplication.getPreference("userId", "");
        contentResolver = mContext.getContentResolver();
    }

    /**
     * Nothing is written to the provider until applyBatch, so every query in both loops, including
     * the detail lookups, sees the data as it was before this call.
     */
    public void cleanExpiredData() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Picks submitted rows that are in status 3 or 4 or that belong to an inspector other than
        // the current user name. A row whose submitTime is SQL NULL also fails the first test,
        // because a comparison with NULL is never true.
        String selection = " submitTime != 'NULL' AND (status IN ('3','4') or inspector<> ?)";
        String[] selectionArgs = new String[]{QPIApplication.getPreference("userName", "")};
        // The getString(0), getString(1) and getString(2) calls below rely on this column order.
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI,
                new String[]{"serverTaskId", "taskCompanyTaskId",
                        "submitTime", "endTime"}, selection, selectionArgs,
                null);
        if (cursor != null && !cursor.isClosed()) {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String companyTaskId = cursor.getString(1);
                String submitTime = cursor.getString(2);
                String serverTaskId = cursor.getString(0);
                if (companyTaskId != null && serverTaskId != null && submitTime != null) {
                    try {
                        // The company task id is parsed as a date-time only after submitTime is
                        // checked. A value not in that form then throws, and the catch keeps the row.
                        if (daysSinceDate(submitTime) > 30
                                || daysSinceDateTime(companyTaskId) > 30) {//已提交的，30天之后的，清除。
                            // Reads the same column as companyTaskId above, this time by name.
                            String finalCompanyTaskId = cursor.getString(cursor.getColumnIndex("taskCompanyTaskId"));
                            if (!AppUtils.isEmpty(finalCompanyTaskId)) {
                                String finalSelection = "companyTaskId=? and companyTaskStatus ='1'";
                                Cursor finalCursor = contentResolver.query(QPIPhoneProvider.COMPANY_TASK_URI, null, finalSelection,
                                        new String[]{finalCompanyTaskId}, null);
                                // Only the row count is used, so the cursor is closed before the
                                // decision; a null cursor falls through to deletion.
                                if (finalCursor != null) {
                                    int cursorCount = finalCursor.getCount();
                                    finalCursor.close();
                                    if (cursorCount > 0) {// 公司任务状态为1时不删除。
                                        // The cursor must be advanced before continue, or the loop
                                        // would test the same row forever.
                                        cursor.moveToNext();
                                        continue;
                                    }
                                }
                            }
                            // Attachment ids are looked up now, while the detail rows still exist;
                            // the detail delete queued below only runs when the batch is applied.
                            deleteAttachmentsForTask(serverTaskId, operations);
                            operations.add(ContentProviderOperation
                                    .newDelete(QPIPhoneProvider.TASK_URI)
                                    .withSelection("serverTaskId=?",
                                            new String[]{serverTaskId}).build());
                            operations.add(ContentProviderOperation
                                    .newDelete(QPIPhoneProvider.TASK_DETAIL_URI)
                                    .withSelection("serverTaskId=?",
                                            new String[]{serverTaskId}).build());
                        }
                    } catch (Exception e) {
                        // Skip this task on error
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        String companyTaskSelection = "companyTaskStatus='0'";
        Cursor companyTaskCursor = contentResolver.query(QPIPhoneProvider.COMPANY_TASK_URI, new String[]{"companyTaskEndDate", "companyTaskId"}, companyTaskSelection, null, null);
        if (companyTaskCursor != null && !companyTaskCursor.isClosed()) {
            companyTaskCursor.moveToFirst();
            while (!companyTaskCursor.isAfterLast()) {
                String companyTaskEndDate = companyTaskCursor.getString(companyTaskCursor.getColumnIndex("companyTaskEndDate"));
                String companyTaskId = companyTaskCursor.getString(companyTaskCursor.getColumnIndex("companyTaskId"));
                if (!AppUtils.isEmpty(companyTaskEndDate) && !AppUtils.isEmpty(companyTaskId)) {
                    try {
                        if (daysSinceDate(companyTaskEndDate) > 30) {
                            operations.add(ContentProviderOperation
                                    .newDelete(QPIPhoneProvider.COMPANY_TASK_URI)
                                    .withSelection("companyTaskId=?",
                                            new String[]{companyTaskId}).build());
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                companyTaskCursor.moveToNext();
            }
            companyTaskCursor.close();
        }
        try {
            // One batch carries every delete queued above. Failures are only printed, so the file
            // cleanup below runs either way.
            contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        final File dir = new File(AppConstants.FILE_DIR);
        ArrayList<File> fileList = new ArrayList<>();
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                fileList.clear();
                for (File file : files) {
                    long time = file.lastModified();
                    long current = new Date().getTime();
                    // Whole days by integer division: a file 30 days and 23 hours old gives 30 and
                    // is kept, so it takes 31 full days to qualify.
                    long days = (current - time) / 1000 / 60 / 60 / 24;
                    // Directories are skipped and not searched.
                    if (days > 30 && file.isFile()) {
                        UserActionLog.log("ATTH", "Sync", "删除30天前的文件：" + file.getName());
                        fileList.add(file);
                    }
                }
                // Files are gathered and logged first, then deleted in a second pass.
                if (fileList != null && fileList.size() > 0) {
                    for (final File file : fileList) {
                        file.delete();
                    }
                    fileList.clear();
                }
            }
        }
    }

    /**
     * Queues one attachment delete per non-null detail id of the task into the shared list. It
     * deletes nothing itself, and a null cursor queues nothing.
     */
    private void deleteAttachmentsForTask(String serverTaskId, ArrayList<ContentProviderOperation> operations) {
        String selection = " serverTaskId = ? ";
        Cursor detailCursor = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI,
                new String[]{"serverTaskDetailId"}, selection, new String[]{serverTaskId}, null);
        if (detailCursor != null && !detailCursor.isClosed()) {
            detailCursor.moveToFirst();
            while (!detailCursor.isAfterLast()) {
                String taskDetailId = detailCursor.getString(0);
                if (taskDetailId != null) {
                    operations.add(ContentProviderOperation
                            .newDelete(QPIPhoneProvider.TASK_ATTACHMENTS_URI)
                            .withSelection(
                                    "serverTaskDetailId=?",
                                    new String[]{taskDetailId}).build());
                }
                detailCursor.moveToNext();
            }
            detailCursor.close();
        }
    }

    /**
     * Parses with the default time zone and the default lenient parser, then floors the gap to
     * whole days. Example: a time 49 hours ago gives 176,400,000 ms, which divided by 86,400,000
     * is 2. A future time gives zero or a negative count.
     */
    private Long daysSinceDateTime(String dateString) throws ParseException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = df.parse(dateString);
        Date now = new Date();
        long diff = now.getTime() - date.getTime();
        long days = diff / 1000 / 60 / 60 / 24;
        return days;
    }

    /**
     * The date is read as local midnight, so the result grows at midnight: a date 31 days back
     * gives 31 for the whole of today, since the gap is at least 31 times 24 hours.
     */
    private Long daysSinceDate(String dateString) throws ParseException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date = df.parse(dateString);
        Date now = new Date();
        long diff = now.getTime() - date.getTime();
        long days = diff / 1000 / 60 / 60 / 24;
        return days;
    }
}
