package com.talvifen.verification.convert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talvifen.model.ProjectInfo;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.data.model.QPITaskBean;
import com.talvifen.verification.data.sync.TaskSyncManager;

/**
 * 任务转工单：把新建的报修工单挂到核查任务上（taskMaintainTaskId），
 * 标记任务状态待上传，有网络时随即上传任务状态，完成后通知调用方。
 */
public class TaskConvertTask extends AsyncTask<Void, Void, Boolean> {

    public interface OperateTaskListener {
        void onTaskOperated();
    }

    private final Context mContext;
    private final QPITaskBean mTask;
    private final ProjectInfo mProject;
    private final String mOrderId;
    private final OperateTaskListener mListener;

    public TaskConvertTask(Context context, QPITaskBean task, ProjectInfo project, String orderId, OperateTaskListener listener) {
        mContext = context;
        mTask = task;
        mProject = project;
        mOrderId = orderId;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String serverTaskId = mTask.getServerTaskId();
        if (AppUtils.isEmpty(serverTaskId) || AppUtils.isEmpty(mOrderId)) {
            return false;
        }
        String sync = null;
        Cursor cursor = mContext.getContentResolver().query(QPIPhoneProvider.TASK_URI, new String[]{"sync"},
                "serverTaskId=?", new String[]{serverTaskId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sync = cursor.getString(0);
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("taskMaintainTaskId", mOrderId);
        values.put("taskMaintainTaskStatus", "0");
        if (mProject != null && !AppUtils.isEmpty(mProject.getProjectId())) {
            values.put("projectId", mProject.getProjectId());
            values.put("project", mProject.getProjectName());
        }
        // 已同步的服务器任务改为待上传状态（sync 0），客户端新建的任务保持原状态随任务一起上传
        if ("1".equals(sync)) {
            values.put("sync", "0");
        }
        int rows = mContext.getContentResolver().update(QPIPhoneProvider.TASK_URI, values,
                "serverTaskId=?", new String[]{serverTaskId});
        if (rows > 0 && AppUtils.isNetworkConnected(mContext)) {
            new TaskSyncManager(mContext, null).uploadServerTaskStatus(serverTaskId);
        }
        return rows > 0;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mListener != null) {
            mListener.onTaskOperated();
        }
    }
}
