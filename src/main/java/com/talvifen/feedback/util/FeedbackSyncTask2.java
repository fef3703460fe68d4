/*
 * Builds lists of ContentProviderOperation that refresh local provider tables from XML web
 * services and remove stale repair data. Each sync method follows the same path: it posts a
 * progress MessageRunnable to the listener on the UI thread when an Activity is available, opens a
 * URL stream through XmlParseTool, parses the stream into model objects, and appends delete and
 * insert operations to the caller's list. Each sync method returns true only if at least one row
 * was parsed. The provider tables change only when the caller applies the list. cleanExpiredData
 * reads the provider directly to decide which orders are old, but it deletes aged files on disk
 * immediately.
 */
package com.talvifen.feedback.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.talvifen.application.QPIApplication;
import com.talvifen.feedback.model.FeedbackUser;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.model.Cate;
import com.talvifen.model.ServiceItem;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.Department;
import com.talvifen.provider.QPIPhoneProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class FeedbackSyncTask2 {

    private XmlParseTool mXMLParseTool;
    
    private MessageRunnable.MessageListener2 mListener;
    private Context mContext;
    /**
     * Set only when the context is an Activity. When it is null, every progress message is
     * skipped, so a non-Activity context syncs without posting progress.
     */
    private Activity mActivity;
    private ContentResolver mContentResolver;

    protected List<String> mRecordIDs;
    protected List<String> qpiTaskAttachmentIDs;

    protected List<String> mOrderIDs;

    private String mUserAccount;
    /**
     * Read once at construction, so a later account switch needs a new instance. It goes into the
     * user URLs and into the currUserId and dbUserId selections and values.
     */
    private String mUserId;

    /**
     * QPIApplication.sharedPreferences must already be initialised. If the userAccount or userId
     * key is missing, the field gets an empty string.
     */
    public FeedbackSyncTask2(Context context, MessageRunnable.MessageListener2 listener) {
        this.mXMLParseTool = new XmlParseTool();
        this.mContext = context;
        if (mContext instanceof Activity) {
            this.mActivity = (Activity) mContext;
        }
        this.mListener = listener;
        SharedPreferences preferences = QPIApplication.sharedPreferences;
        mUserAccount = preferences.getString("userAccount", "");
        mUserId = preferences.getString("userId", "");
        this.mContentResolver = this.mContext.getContentResolver();

        mOrderIDs = new ArrayList<String>();
    }

    /**
     * The clear of the feedback-user table is queued before the request. If opening or parsing the
     * stream throws, the exception propagates after the stream is closed, and the list already
     * holds that delete. The caller decides what to do with the list.
     */
    public boolean syncFeedbackUsers(ArrayList<ContentProviderOperation> operations)
            throws IOException, XmlPullParserException {
        boolean result = false;
        if (mActivity != null) {
            mActivity.runOnUiThread(new MessageRunnable(
                    48, null, null,
                    mListener));
        }
        ContentProviderOperation operation = null;
        operation = ContentProviderOperation.newDelete(
                QPIPhoneProvider.FEEDBACK_USERS_URI).build();
        operations.add(operation);
        InputStream inputStream = null;
        String url = "http://203.0.113.10:5902/qpi/rest/crmTaskInfo/trackUserList?userId="
                + mUserId;
        Log.i("load feedback users url:", url);
        List<FeedbackUser> users;
        try {
            inputStream = XmlParseTool.openUrlStream(url, false);
            users = mXMLParseTool
                    .parseCrmUsers(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        // A null or empty parse leaves only the table clear queued and returns false.
        if (users != null && users.size() >= 1) {
            ContentValues values;
            for (FeedbackUser user : users) {
                values = new ContentValues();
                values.put("userId", user.getUserId());
                values.put("userName", user.getUserName());
                values.put("projectId", user.getProjectId());
                values.put("userType", user.getUserType());
                operation = ContentProviderOperation.newInsert(
                        QPIPhoneProvider.FEEDBACK_USERS_URI).withValues(values).build();
                operations.add(operation);
            }
            result = true;
        }
        return result;
    }

    /**
     * Looks at orders that belong to another user, and at orders of the current user whose joined
     * definition has an empty subAction. For each order submitted more than 60 whole days ago, it
     * queues the attachment deletes first, then the order delete and the record delete. Both of
     * those deletes match only rows whose currUserId equals mUserId.
     */
    public void cleanExpiredData(ArrayList<ContentProviderOperation> operations) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new MessageRunnable(
                    47, null, null,
                    mListener));
        }
        String currentId = QPIApplication.sharedPreferences.getString(
                "userId", "");
        // The two placeholders in this selection are both bound to currentId, in order.
        String selection = "currId <> ? ";

        selection += " or  ( currId = ?  AND "
                + "qpi_definition.subAction = '') ";

        Cursor cursor = mContentResolver.query(
                QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, new String[]{
                        "repairOrderId",
                        "submitDate"}, selection, new String[]{
                        currentId, currentId},
                null);

        if (cursor != null && !cursor.isClosed()) {
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String submitDate = cursor.getString(1);
                String taskId = cursor.getString(0);

                // Any exception is caught, including a ParseException for a submitDate not in
                // yyyy-MM-dd HH:mm:ss form. That row is skipped and the scan continues with the
                // next one.
                try {
                    if (submitDate != null && taskId != null) {
                        // Whole days are truncated. A date 60 days and 23 hours old gives 60 and
                        // is kept; one 61 full days old gives 61 and is queued for deletion.
                        if (parseDaysElapsed(submitDate) > 60) {
                            collectTaskAttachmentDeletes (taskId, operations);
                            ContentProviderOperation operation = ContentProviderOperation
                                    .newDelete(QPIPhoneProvider.REPAIR_ORDER_URI)
                                    .withSelection(
                                            "repairOrderId=? AND currUserId=?"
                                            , new String[] {
                                                    taskId, mUserId
                                            }
                                    ).build();
                            operations.add(operation);

                            // The record delete reuses the order id as repairRecordId.
                            operation = ContentProviderOperation
                                    .newDelete(QPIPhoneProvider.REPAIR_RECORD_URI)
                                    .withSelection(
                                    		"repairRecordId=? AND currUserId=?", new String[]{
                                    		taskId, mUserId}).build();
                            operations.add(operation);
                        }
                    }
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        // delete local files older than 60 days
        File file = new File(AppConstants.FILE_DIR);
        // These deletes run at once rather than being queued, so the files are gone even if the
        // caller never applies the operations. Subdirectories are not touched, and the result of
        // delete is ignored.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null && children.length > 0) {
                for (File child : children) {
                    long time = child.lastModified();
                    Date nowDate = new Date();
                    // Truncates the same way as parseDaysElapsed. A lastModified time in the
                    // future gives a count of zero or less, so that file is kept.
                    long day = (nowDate.getTime() - time) / 1000 / 3600 / 24;
                    if (day > 60) {
                        if (child.isFile()) {
                            child.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the task detail rows whose serverTaskId equals the given order id and queues one
     * attachment delete per serverTaskDetailId. It queries the provider but only appends
     * operations to the list.
     */
    public void collectTaskAttachmentDeletes(String taskId, ArrayList<ContentProviderOperation> operations) {
        String selection = " serverTaskId = ? ";
        Cursor cursor = mContentResolver.query(
                QPIPhoneProvider.TASK_DETAIL_URI,
                new String[]{
                        "serverTaskDetailId"
                },
                selection,
                new String[]{taskId}, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String serverTaskDetailId = cursor.getString(0);
                // Detail rows with a null id are skipped, because they give no key to delete by.
                if (serverTaskDetailId != null) {
                    ContentProviderOperation operation = ContentProviderOperation
                            .newDelete(QPIPhoneProvider.TASK_ATTACHMENTS_URI)
                            .withSelection("serverTaskDetailId=?",
                                    new String[]{serverTaskDetailId}).build();
                    operations.add(operation);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Parses the string with the default time zone and locale, then divides the millisecond
     * difference down to whole days, truncating toward zero. For example, a difference of
     * 5,270,400,000 ms gives 61. Any other format throws ParseException, which cleanExpiredData
     * catches.
     */
    private Long parseDaysElapsed(String dateString) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sdf.parse(dateString);

        Date nowDate = new Date();
        long day = (nowDate.getTime() - date.getTime()) / 1000 / 3600 / 24;
        return Long.valueOf(day);
    }

    /**
     * Downloads categories from the version stored under preference key "7", and uses a fixed
     * default string when that key is absent. Unlike the other sync methods, the table clear is
     * queued only after a non-empty result, so an empty response keeps the cached categories.
     */
    public boolean syncCates(ArrayList<ContentProviderOperation> operations)
            throws IOException, XmlPullParserException {
        boolean result = false;
        if (mActivity != null) {
            mActivity.runOnUiThread(new MessageRunnable(
                    80, null, null,
                    mListener));
        }
        SharedPreferences preferences = QPIApplication.sharedPreferences;
        InputStream inputStream = null;
        String url = "http://203.0.113.10:5902/qpi/page/ebei/sync_SyncMaintainTask_downloadMaintainCateTI.do?version="
                + preferences.getString("7", "20120408000000000");

        Log.i("load cate url:", url);
        List<Cate> cates;
        try {
            inputStream = XmlParseTool.openUrlStream(url, true);
            cates = mXMLParseTool.parseCates(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        if (cates != null && cates.size() >= 1) {
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(QPIPhoneProvider.CATE_URI).build();
            operations.add(operation);

            // Takes the version of the first parsed item and commits it to preferences
            // immediately, before the caller applies the operations. The next call therefore asks
            // from this version even if this list is never applied. An empty version leaves the
            // stored one unchanged.
            String version = cates.get(0).getLastVersion();
            if (!AppUtils.isEmpty(version)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("7", version);
                editor.commit();
            }

            ContentValues values;
            for (Cate cate : cates) {
            	String cateId = cate.getCateId();
                values = new ContentValues();
                values.put("cateName", cate.getCateName());
                values.put("cateParentId",
                        cate.getCateParentId());
                values.put("cateId", cateId);
                values.put("manHour", cate.getManHour());
                values.put("labourCost", cate.getLabourCost());

                values.put("supportCategory", cate.getSupportCategory());

                operation = ContentProviderOperation
                        .newInsert(QPIPhoneProvider.CATE_URI).withValues(values)
                        .build();
                operations.add(operation);
            }
            result = true;
        }
        return result;
    }

    /**
     * Full download with no version parameter. As in syncFeedbackUsers, the table clear is queued
     * before the request, so a failed or empty fetch leaves only that delete in the list.
     */
    public boolean syncServiceCates(ArrayList<ContentProviderOperation> operations)
            throws IOException, XmlPullParserException {
        boolean result = false;
        if (mActivity != null) {
            mActivity.runOnUiThread(new MessageRunnable(
                    95, null, null,
                    mListener));
        }
        ContentProviderOperation operation = null;
        operation = ContentProviderOperation.newDelete(
                QPIPhoneProvider.SERVICE_URI).build();
        operations.add(operation);
        InputStream inputStream = null;
        String url = "http://203.0.113.10:5902/qpi/page/ebei/sync_SyncMaintainTask_downloadMaintainServiceCateInfoTI.do";
        Log.i("load service url:", url);
        List<ServiceItem> serviceCates;
        try {
            inputStream = XmlParseTool.openUrlStream(url, true);
            serviceCates = mXMLParseTool
                    .parseServiceCates(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        if (serviceCates != null && serviceCates.size() >= 1) {
            ContentValues values;
            for (ServiceItem serviceCate : serviceCates) {
                values = new ContentValues();
                values.put("serviceId",
                        serviceCate.getServiceId());
                values.put("serviceName",
                        serviceCate.getServiceName());
                values.put("serviceCode",
                        serviceCate.getServiceCode());
                operation = ContentProviderOperation.newInsert(
                        QPIPhoneProvider.SERVICE_URI).withValues(values).build();
                operations.add(operation);
            }
            result = true;
        }
        return result;
    }

    /**
     * The delete matches only rows whose dbUserId is the current user, so rows cached under other
     * accounts remain. Each inserted row gets the same dbUserId, so the next call replaces exactly
     * these rows. It posts the same progress code as syncFeedbackUsers.
     */
    public boolean syncRepairUsers(ArrayList<ContentProviderOperation> operations)
            throws IOException {
        if (mActivity != null) {
            mActivity.runOnUiThread(new MessageRunnable(
                    48, null, null,
                    mListener));
        }
        ContentProviderOperation operation = null;
        operation = ContentProviderOperation.newDelete(
                QPIPhoneProvider.USER_URI).withSelection(
                "dbUserId=?", new String[]{mUserId}).build();
        operations.add(operation);
        InputStream inputStream = null;
        String url = "http://203.0.113.10:5902/qpi/page/ebei/sync_SyncMaintainTask_downloadMaintainUserTI.do?userId="
                + mUserId;
        Log.i("load repair users url:", url);
        List<UserInfo2> users;
        try {
            inputStream = XmlParseTool.openUrlStream(url, true);
            users = mXMLParseTool.parseUsers(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        // Declared after the fetch, unlike in the other sync methods. The result is still false
        // unless at least one user was parsed.
        boolean result = false;
        if (users != null && users.size() >= 1) {
            ContentValues values;
            for (UserInfo2 user : users) {
                values = new ContentValues();
                values.put("userId", user.getUserId());
                values.put("userAccount", user.getUserAccount());
                values.put("userName", user.getUserName());
                values.put("userType", user.getUserType());
                values.put("projectId", user.getProjectId());
                values.put("projectName", user.getProjectName());

                values.put("specialtyOne", user.getSpecialtyOne());
                values.put("specialtyTwo", user.getSpecialtyTwo());
                values.put("specialtyThree", user.getSpecialtyThree());
                values.put("certificate", user.getCertificate());
                values.put("team", user.getTeam());
                values.put("lastCheckType", user.getLastCheckType());
                values.put("workState", user.getWorkState());

                values.put("dbUserId", mUserId);
                operation = ContentProviderOperation.newInsert(
                        QPIPhoneProvider.USER_URI).withValues(values).build();
                operations.add(operation);
            }
            result = true;
        }
        return result;
    }

    /**
     * Fetches the jobDepartment dictionary, which parseTaskSourceInfos parses into Department
     * objects. Only each item's id and name are stored.
     */
    public boolean syncDepartments(ArrayList<ContentProviderOperation> operations)
            throws IOException, XmlPullParserException {
        boolean result = false;
        if (mActivity != null) {
            mActivity.runOnUiThread(new MessageRunnable(
                    109, null, null,
                    mListener));
        }
        ContentProviderOperation operation = null;
        operation = ContentProviderOperation.newDelete(
                QPIPhoneProvider.DEPART_URI).build();
        operations.add(operation);
        InputStream inputStream = null;
        String url = "http://203.0.113.10:5902/qpi/sync_SyncCommonData_getDictDetailInfoTI.do?dictCode=jobDepartment";
        Log.i("load department url:", url);
        List<Department> departments;
        try {
            inputStream = XmlParseTool.openUrlStream(url, true);
            departments = mXMLParseTool
                    .parseTaskSourceInfos(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        if (departments != null && departments.size() >= 1) {
            ContentValues values;
            for (Department department : departments) {
                values = new ContentValues();
                values.put("departId",
                        department.getDepartId());
                values.put("departName",
                        department.getDepartName());
                operation = ContentProviderOperation
                        .newInsert(QPIPhoneProvider.DEPART_URI)
                        .withValues(values).build();
                operations.add(operation);
            }
            result = true;
        }
        return result;
    }
}
