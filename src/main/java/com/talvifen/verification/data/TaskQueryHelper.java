/*
 * Builds the SQL selections for the task lists and counts of the current user and runs them
 * through the content resolver on the provider's task, task-info and detail-and-task URIs. The
 * account and user name captured in the constructor fill the '?' placeholders of each query. Each
 * list method has a count twin built on the same base clause. Lists come from the bean classes'
 * static factories reading the cursor, counts come from getCount, and every method closes its
 * cursor. Some methods append a caller-given SQL fragment as a location filter.
 */
package com.talvifen.verification.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.data.model.QPIDraftListModel;
import com.talvifen.verification.data.model.QPITaskBean;
import com.talvifen.verification.data.model.QPITaskInfoBean;

import java.util.List;

/**
 * 核查任务列表查询辅助类。
 */
public class TaskQueryHelper {

    private Context mContext;
    private ContentResolver contentResolver;
    private String mUserAccount;
    private String mUserId;
    private String mUserName;

    /**
     * Account and user name are captured once, and every query built later binds these values, so
     * a user switch needs a new instance.
     */
    public TaskQueryHelper(Context context) {
        this.contentResolver = context.getContentResolver();
        this.mUserAccount = QPIApplication.getPreference("userAccount", "");
        this.mUserId = QPIApplication.getPreference("userId", "");
        this.mUserName = QPIApplication.getPreference("userName", "");
    }

    /**
     * 获取巡检任务列表，可附加筛选条件
     */
    public List<QPITaskInfoBean> getTaskInfoList(String locationFilter) {
        // Inspection tasks for the user as current or original account, in status '1' and not in
        // close status 1 or 2. A NULL close status is kept by the IS NULL branch, since NOT IN on
        // NULL is not true.
        String selection = "(userAccount=? OR originaluserAccount = ?"
                + " )  AND status = '1'  AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )";
        String[] selectionArgs = new String[]{mUserAccount, mUserAccount};
        // The location filter goes in before the group-by text below, since anything appended
        // after that text would land in the grouping.
        if (!AppUtils.isEmpty(locationFilter)) {
            selection += " AND " + locationFilter;
        }
        // 借助选择条件拼接 group by，按 serverTaskId 去重
        selection += ") group by ( serverTaskId";

        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI, null, selection, selectionArgs, null);
        List<QPITaskInfoBean> beans = QPITaskInfoBean.getTaskInfoList(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return beans;
    }

    /**
     * 获取巡检任务总数
     */
    public int countTaskInfo() {
        // Same conditions as getTaskInfoList but with no location filter, so when a filter is used
        // the count and the list can differ.
        String selection = "(userAccount=? OR originaluserAccount = ?"
                + " )  AND status = '1'  AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )";
        selection += ") group by (serverTaskId";
        String[] selectionArgs = new String[]{mUserAccount, mUserAccount};

        int count = 0;
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            // With the group-by, getCount counts groups: five rows over two serverTaskId values
            // give 2.
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * 获取无位置的巡检任务列表
     */
    public List<QPITaskInfoBean> getTaskInfoListWithoutLocation() {
        // Keeps only tasks whose qpiId has no row in qpi_duty_location; the qpi_task qualifier
        // requires the provider's query for this URI to name that table.
        String selection = "(userAccount=? OR originaluserAccount = ?"
                + " )  AND status = '1' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )"
                + "  AND qpi_task.qpiId not in ( select L.qpiId from qpi_duty_location L )";
        selection += ") group by (serverTaskId";
        String[] selectionArgs = new String[]{mUserAccount, mUserAccount};

        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI, null, selection, selectionArgs, null);
        List<QPITaskInfoBean> beans = QPITaskInfoBean.getTaskInfoList(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return beans;
    }

    /**
     * 获取无位置巡检任务总数
     */
    public int countTaskInfoWithoutLocation() {
        // Must stay identical to the clause in getTaskInfoListWithoutLocation for the count to
        // match the list.
        String selection = "(userAccount=? OR originaluserAccount = ?"
                + " )  AND status = '1' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )"
                + "  AND qpi_task.qpiId not in ( select L.qpiId from qpi_duty_location L )";
        selection += ") group by (serverTaskId";
        String[] selectionArgs = new String[]{mUserAccount, mUserAccount};

        int count = 0;
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * 获取待办核查任务列表
     */
    public List<QPITaskBean> getPendingTaskList() {
        // Pending check tasks: status '2', inspected by the current user name under the current
        // account, not closed, and with either no maintenance task (id and status both empty or
        // NULL) or one in status '4'.
        String selection = "status = '" + String.valueOf(2) + "'  AND (inspector = ?"
                + " AND userAccount = ?"
                + ")  AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )"
                + "  AND (((taskMaintainTaskId = '' OR taskMaintainTaskId IS NULL ) AND ( taskMaintainTaskStatus = '' OR taskMaintainTaskStatus IS NULL ))"
                + " OR ( taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus = '4' ))";
        // Repeats the inspector and account test already in the clause above, which is why
        // selectionArgs holds each value twice.
        selection += " AND inspector = ? AND userAccount = ?";
        // 排除 taskFrom 为 3、6 的任务
        selection += " AND taskFrom != '3' AND taskFrom != '6'";
        // Arguments bind to '?' in order of appearance: name, account, name, account.
        String[] selectionArgs = new String[]{mUserName, mUserAccount, mUserName, mUserAccount};

        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selection, selectionArgs, null);
        List<QPITaskBean> beans = QPITaskBean.getTaskList(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return beans;
    }

    /**
     * 获取待办核查任务总数
     */
    public int countPendingTasks() {
        // Mirrors getPendingTaskList, so a change to one clause must go into both.
        String selection = "status = '" + String.valueOf(2) + "'  AND (inspector = ?"
                + " AND userAccount = ?"
                + ")  AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )"
                + "  AND (((taskMaintainTaskId = '' OR taskMaintainTaskId IS NULL ) AND ( taskMaintainTaskStatus = '' OR taskMaintainTaskStatus IS NULL ))"
                + " OR ( taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus = '4' ))";
        selection += " AND inspector = ? AND userAccount = ?";
        // 排除 taskFrom 为 3、6 的任务
        selection += " AND taskFrom != '3' AND taskFrom != '6'";
        String[] selectionArgs = new String[]{mUserName, mUserAccount, mUserName, mUserAccount};

        int count = 0;
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * 获取跟进核查任务列表
     */
    public List<QPITaskBean> getFollowUpTaskList() {
        // Follow-up tasks: status '2' and either inspected by someone else, or by the current user
        // with a maintenance task not in status '4'. The user must also be owner, original owner
        // or on the follow-up list. A NULL inspector fails both branches, since each compares
        // against it.
        String selection = "status = '" + String.valueOf(2) + "' AND  ((inspector != ?"
                + ") OR (inspector = ?"
                + " AND taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus != '4'))"
                + " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)"
                + " AND (originaluserAccount = ? OR userAccount = ?"
                + " OR taskFollowUpAccountList like '%,' || ? || ',%')";
        // 排除 taskFrom 为 3、6 的任务
        selection += " AND taskFrom != '3' AND taskFrom != '6'";
        // Five arguments in clause order; the last one is spliced into the LIKE pattern, so the
        // list must have commas at both ends: ',u1,u2,' matches u2, but 'u1,u2' matches neither.
        String[] selectionArgs = new String[]{mUserName, mUserName, mUserAccount, mUserAccount, mUserAccount};

        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selection, selectionArgs, null);
        List<QPITaskBean> beans = QPITaskBean.getTaskList(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return beans;
    }

    /**
     * 获取跟进核查任务总数
     */
    public int countFollowUpTasks() {
        // Same clause and the same five arguments as getFollowUpTaskList; no group-by is appended,
        // so getCount counts every matching row.
        String selection = "status = '" + String.valueOf(2) + "' AND  ((inspector != ?"
                + ") OR (inspector = ?"
                + " AND taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus != '4'))"
                + " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)"
                + " AND (originaluserAccount = ? OR userAccount = ?"
                + " OR taskFollowUpAccountList like '%,' || ? || ',%')";
        // 排除 taskFrom 为 3、6 的任务
        selection += " AND taskFrom != '3' AND taskFrom != '6'";
        String[] selectionArgs = new String[]{mUserName, mUserName, mUserAccount, mUserAccount, mUserAccount};

        int count = 0;
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * 获取问题整改任务列表
     */
    public List<QPITaskBean> getProblemTaskList(String locationFilter) {
        // Problem tasks: status '3', not closed, a maintenance task that is absent or in status
        // '5', flagged isProblem '1', for the current or original account.
        String selection = "status = '" + String.valueOf(3)
                + "' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)"
                + " AND (((taskMaintainTaskId = '' OR taskMaintainTaskId IS NULL ) AND ( taskMaintainTaskStatus = '' OR taskMaintainTaskStatus IS NULL ))"
                + " OR ( taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus = '5' ))";
        selection += " AND ( userAccount = ? OR  originaluserAccount = ?"
                + " ) ";
        selection += " AND isProblem='1'";
        String[] selectionArgs = new String[]{mUserAccount, mUserAccount};
        if (!AppUtils.isEmpty(locationFilter)) {
            // The filter is raw SQL, not a bound argument, so it must be a complete condition with
            // its own quoting and no '?' of its own, since only two arguments are bound.
            selection += " AND " + locationFilter;
        }

        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selection, selectionArgs, null);
        List<QPITaskBean> beans = QPITaskBean.getTaskList(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return beans;
    }

    /**
     * 获取问题整改任务总数
     */
    public int countProblemTasks(String locationFilter) {
        // Takes the same filter as getProblemTaskList, so the count and the list cover the same
        // set.
        String selection = "status = '" + String.valueOf(3)
                + "' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)"
                + " AND (((taskMaintainTaskId = '' OR taskMaintainTaskId IS NULL ) AND ( taskMaintainTaskStatus = '' OR taskMaintainTaskStatus IS NULL ))"
                + " OR ( taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus = '5' ))";
        selection += " AND ( userAccount = ? OR  originaluserAccount = ?"
                + " ) ";
        selection += " AND isProblem='1'";
        String[] selectionArgs = new String[]{mUserAccount, mUserAccount};
        if (!AppUtils.isEmpty(locationFilter)) {
            selection += " AND " + locationFilter;
        }

        int count = 0;
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * 获取草稿列表
     */
    public List<QPIDraftListModel> getDraftList(String locationFilter) {
        // Drafts are detail rows of the current account with sync '2', read through the
        // detail-and-task URI, which is why the columns are qualified by table name.
        String selection = "qpi_detail.userAccount = ? AND qpi_detail.sync = '2'";
        // 排除 taskFrom 为 2 的任务对应的草稿
        selection += " AND ( qpi_task.taskFrom NOT IN ('2') OR qpi_task.taskFrom IS NULL)";
        // The IS NULL branch keeps drafts whose task has no taskFrom, which NOT IN alone would
        // drop, while drafts of tasks with taskFrom '2' are excluded.
        String[] selectionArgs = new String[]{mUserAccount};
        if (!AppUtils.isEmpty(locationFilter)) {
            selection += " AND " + locationFilter;
        }

        Cursor cursor = contentResolver.query(QPIPhoneProvider.DETAIL_AND_TASK_URI, null, selection, selectionArgs, null);
        List<QPIDraftListModel> drafts = QPIDraftListModel.getDraftList(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return drafts;
    }

    /**
     * 获取草稿总数
     */
    public int countDrafts() {
        // No location filter here, unlike getDraftList, so this counts every draft of the account.
        String selection = "qpi_detail.userAccount = ? AND qpi_detail.sync = '2'";
        selection += " AND ( qpi_task.taskFrom NOT IN ('2') OR qpi_task.taskFrom IS NULL)";
        String[] selectionArgs = new String[]{mUserAccount};

        int count = 0;
        Cursor cursor = contentResolver.query(QPIPhoneProvider.DETAIL_AND_TASK_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }
}
