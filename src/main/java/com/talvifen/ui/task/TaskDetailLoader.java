/*
 * Background loader for one task's detail view. A progress dialog is shown first. The task row is
 * then read by server task id into a fresh QpiTask, with the project id looked up by project name
 * and the numeric status mapped to a localised label. The first matching row of the
 * inspection-standard list is read by qpiId. On the main thread the dialog is dismissed and the
 * callback is invoked only when loading reported success.
 */
package com.talvifen.ui.task;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talvifen.model.QpiTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

/**
 * 任务详情加载类。
 * 根据任务ID，从数据库读取任务相关信息。
 */
public class TaskDetailLoader extends AsyncTask<Void, Void, Boolean> {
    /**
     * 任务详细数据回调接口。
     */
    public static interface TaskLoadCallback {
        /**
         * 任务详情加载成功后回调。
         *
         * @param taskDetail
         */
        void onTaskLoaded(QpiTask taskDetail);
    }

    private String mUserAccount = null;
    /**
     * -1 means not yet loaded, which makes the lookup use mTaskId. After a load it holds the row's
     * _id, so a further loadTask on this instance selects by _id instead.
     */
    private long mId = -1;
    private String mTaskId;
    private Context mContext;
    private ContentResolver contentResolver;
    private ProgressDialog mProgressDialog = null;

    private TaskLoadCallback mCallBack;
    /**
     * Replaced with a new QpiTask on every load, so fields from an earlier load never carry over.
     */
    private QpiTask mTaskDetail;

    public TaskDetailLoader(final String taskId, Context pContext, TaskLoadCallback pCallBack) {
        mTaskId = taskId;
        mContext = pContext;
        contentResolver = pContext.getContentResolver();

        mCallBack = pCallBack;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = AppUtils.showProgressDialog(mContext, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return loadTask(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        publishResult(result);
    }

    protected Boolean loadTask(Void... params) {
        mTaskDetail = new QpiTask();
        boolean isLoadingSuccess = true;

        // 查询任务
        String selection = "";
        // On the first run, with mId -1 and a task id of "T1", the selection is
        // "serverTaskId='T1'".
        if (mId != -1) {
            selection += " _id = " + mId;
        } else {
            selection += "serverTaskId" + "='" + mTaskId + "'";
        }

        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selection, null, null);
        // Success turns false only when the cursor is null or already closed. A query matching no
        // rows skips the loop and still returns true, so the callback gets a task with unset
        // fields.
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            // The loop ends with a break after copying, so only the first matching task row is
            // used.
            while (!cursor.isAfterLast()) {
                // id
                mId = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
                mTaskDetail.setId(cursor.getString(cursor.getColumnIndex("_id")));

                // taskId
                mTaskId = cursor.getString(cursor.getColumnIndex("serverTaskId"));
                mTaskDetail.setTaskId(mTaskId);

                // 巡检人
                mTaskDetail.setInspector(cursor.getString(cursor.getColumnIndex("inspector")));

                // 用户账号
                mTaskDetail.setUserAccount(cursor.getString(cursor.getColumnIndex("userAccount")));

                // qpiID
                mTaskDetail.setQpiId(cursor.getString(cursor.getColumnIndex("qpiId")));

                // 点检区域
                mTaskDetail.setDomain(cursor.getString(cursor.getColumnIndex("domain")));

                // 点检项
                mTaskDetail.setCategory(cursor.getString(cursor.getColumnIndex("category")));

                // 点检开始时间
                mTaskDetail.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));

                // 点检结束时间
                mTaskDetail.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));

                // 任务提交时间
                mTaskDetail.setSubmitTime(cursor.getString(cursor.getColumnIndex("submitTime")));

                // 项目名称
                mTaskDetail.setProject(cursor.getString(cursor.getColumnIndex("project")));
                String project = mTaskDetail.getProject();
                // projectId is set only when the project name is non-empty and a project row
                // matches it, and the break keeps the first match.
                if (!AppUtils.isEmpty(project)) {
                    Cursor projectCursor = contentResolver.query(QPIPhoneProvider.PROJECT_TABLE_URI, null, "projectName" + "=?", new String[]{project}, null);
                    if (projectCursor != null) {
                        projectCursor.moveToFirst();
                        while (!projectCursor.isAfterLast()) {
                            final String projectId = projectCursor.getString(projectCursor.getColumnIndex("projectId"));
                            mTaskDetail.setProjectId(projectId);
                            break;
                        }
                        projectCursor.close();
                    }
                }

                // 任务状态
                mTaskDetail.setType(cursor.getString(cursor.getColumnIndex("status")));
                // The raw status stays in type while status gets a label: "3" maps to
                // R.string.finished, an unmapped code such as 5 gives a null label, and -1 leaves
                // the label unset. A null or non-numeric status throws here.
                int status = Integer.valueOf(mTaskDetail.getType());
                if (status != -1) {
                    int resId = -1;
                    switch (status) {
                        case 1:
                            resId = R.string.undone;
                            break;
                        case 2:
                            resId = R.string.in_progress;
                            break;
                        case 3:
                            resId = R.string.finished;
                            break;
                        case 4:
                            resId = R.string.expired;
                            break;
                        default:
                            break;
                    }

                    String taskStatus = null;
                    if (resId != -1) {
                        taskStatus = AppUtils.getResString(mContext, resId);
                    }
                    mTaskDetail.setStatus(taskStatus);
                }

                // 任务跟进者
                mTaskDetail.setFollowUpAccounts(cursor.getString(cursor.getColumnIndex("taskFollowUpAccountList")));

                // 分数
                mTaskDetail.setScore(cursor.getString(cursor.getColumnIndex("score")));

                // 频率
                mTaskDetail.setFrequece(cursor.getString(cursor.getColumnIndex("frequece")));

                // 原始账号
                mTaskDetail.setOriginaluserAccount(cursor.getString(cursor.getColumnIndex("originaluserAccount")));

                // 点检人
                mTaskDetail.setCheckerAccount(cursor.getString(cursor.getColumnIndex("checkerAccount")));

                // 点检人名字
                mTaskDetail.setCheckerName(cursor.getString(cursor.getColumnIndex("checkerName")));

                // 任务来源
                String taskFrom = cursor.getString(cursor.getColumnIndex("taskFrom"));
                // An empty source defaults to "0".
                if (AppUtils.isEmpty(taskFrom)) {
                    taskFrom = "0";
                }
                mTaskDetail.setTaskFrom(taskFrom);

                // 维修任务id
                mTaskDetail.setMaintainId(cursor.getString(cursor.getColumnIndex("taskMaintainTaskId")));

                // 结束状态
                String closeStatus = cursor.getString(cursor.getColumnIndex("taskCloseStatus"));
                // An empty close status defaults to "0".
                if (AppUtils.isEmpty(closeStatus)) {
                    closeStatus = "0";
                }
                mTaskDetail.setCloseStatus(closeStatus);

                // 位置信息
                mTaskDetail.setTaskDevicePartAddress(cursor.getString(cursor.getColumnIndex("taskDevicePatrAddrIds")));

                //专业考点扫描位置信息
                mTaskDetail.setScanTimeAddress(cursor.getString(cursor.getColumnIndex("scanTimeAddress")));

                // 任务超时状态
                mTaskDetail.setTimeoutStatus(cursor.getString(cursor.getColumnIndex("taskTimeOutStatus")));

                // 检查标记
                mTaskDetail.setInitFlag(cursor.getString(cursor.getColumnIndex("checkedFlag")));

                // 巡查覆盖率
                mTaskDetail.setSpaceCoverRate(Double.valueOf(cursor.getString(cursor.getColumnIndex("taskCoverageRate"))));

                mTaskDetail.setIsCheckPointMustRecord(cursor.getString(cursor.getColumnIndex("isCheckPointMustRecord")));

                mTaskDetail.setInterval(cursor.getString(cursor.getColumnIndex("taskInterval")));
                mTaskDetail.setTaskPatrolDeadline(cursor.getString(cursor.getColumnIndex("taskPatrolDeadline")));
                mTaskDetail.setSync(cursor.getString(cursor.getColumnIndex("sync")));
                mTaskDetail.setEvalScore(cursor.getString(cursor.getColumnIndex("taskCompanyScore")));
                break;
            }
            cursor.close();

            // 查询点检标准
            String allQpiCheckSQL = " qpiId = '" + mTaskDetail.getQpiId() + "' ";
            // qpiCode is listed first, so getString(0) below reads it without a column lookup.
            String[] cols = {"qpiCode", "_id", "companyScoreStandard", "companyScore", "contentDesc", "checkMethod", "score", "categorySubdivesion"};
            cursor = contentResolver.query(QPIPhoneProvider.QPI_LIST_URI, cols, allQpiCheckSQL, null, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The code is read once before the loop, and the loop breaks after one pass, so
                // only the first standard row is copied.
                final String qpiCode = cursor.getString(0);
                while (!cursor.isAfterLast()) {
                    // 考点编码
                    mTaskDetail.setQpiCode(qpiCode);

                    // 评分标准
                    String evalStandard = cursor.getString(cursor.getColumnIndex("companyScoreStandard"));
                    mTaskDetail.setEvalStandard(evalStandard);

                    // 点检内容
                    mTaskDetail.setQpiCheckContent(cursor.getString(cursor.getColumnIndex("contentDesc")));

                    // 点检方法
                    mTaskDetail.setQpiCheckMethod(cursor.getString(cursor.getColumnIndex("checkMethod")));

                    // 问题细分
                    String categorySubdivesion = cursor.getString(cursor.getColumnIndex("categorySubdivesion"));
                    mTaskDetail.setCategorySubdivesion(categorySubdivesion);
                    break;
                }
            }
            cursor.close();
        } else {
            isLoadingSuccess = false;
        }

        return isLoadingSuccess;
    }

    protected void publishResult(Boolean result) {
        // The dialog is dismissed whether or not loading succeeded.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The callback runs only for a true result and when a callback was supplied.
        if (result && mCallBack != null) {
            mCallBack.onTaskLoaded(mTaskDetail);
        }
    }
}
