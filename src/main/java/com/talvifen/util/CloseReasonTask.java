/*
 * Loads the active close reasons (closeReasonState '1') from the local provider and passes them to
 * a listener, both as CloseReason objects and as a parallel array of their names. When the local
 * table has none and the network is connected, it runs a close-reason sync and queries again.
 * doInBackground2 stores its results in the two fields and returns null. onPostExecute2 ignores
 * its cursor argument and reads those fields, so the results travel through the task's own state.
 */
package com.talvifen.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.talvifen.model.CloseReason;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.verification.data.sync.DataSyncTask;

import java.util.ArrayList;

/**
 * 加载关闭理由的异步线程
 */
public class CloseReasonTask extends BackgroundTask<Void, Cursor> {

    private OnCloseReasonsLoadedListener listener = null;
    /**
     * Stays null when the provider returns no cursor; otherwise a list, possibly empty.
     */
    private ArrayList<CloseReason> closeReasonList;
    /**
     * Entry i holds the name of closeReasonList.get(i); stays null when the list is null or empty,
     * so listeners must accept a null array.
     */
    private String[] closeReasonNames;
    private Context context;

    /**
     * @param listener : 执行结束回调
     */
    public CloseReasonTask(Context context, OnCloseReasonsLoadedListener listener) {
        this.listener = listener;
        this.context = context;
    }


    @Override
    protected void onPreExecute2() {
    }

    /**
     * 运行在后台线程中
     * 从数据库获取状态为1的关闭理由
     * 然后赋值给closeReasonList和closeReasonNames
     */
    @Override
    protected Cursor doInBackground2(Void... voids) {
        ContentResolver cr = context.getContentResolver();
        String selection = "closeReasonState='1'";

        Cursor cursor = cr.query(QPIPhoneProvider.CLOSE_TASK_TABLE_URI, null,
                selection, null, null);

        // A missing or empty result triggers the fallback; a cursor that came back empty is closed
        // before it is replaced.
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            //如果网络连接 ，去读服务器数据
            if (AppUtils.isNetworkConnected(context)) {
                DataSyncTask task = new DataSyncTask(context, null);
                task.syncCloseReasons();
                //手动刷新，需要再查询一遍数据库
                cursor = cr.query(QPIPhoneProvider.CLOSE_TASK_TABLE_URI, null,
                        selection, null, null);
            }
        }
        if (cursor != null && cursor.getCount() >= 0) {
            closeReasonList = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String closeReasonId = cursor.getString(cursor
                        .getColumnIndex("closeReasonId"));
                String closeReasonCode = cursor.getString(cursor
                        .getColumnIndex("closeReasonCode"));
                String closeReasonName = cursor.getString(cursor
                        .getColumnIndex("closeReasonName"));
                String closeReasonState = cursor.getString(cursor
                        .getColumnIndex("closeReasonState"));
                // Rows with an empty id or name are skipped, so the list can be shorter than the
                // row count; code and state are copied as they are, even when empty.
                if (!AppUtils.isEmpty(closeReasonId)
                        && !AppUtils.isEmpty(closeReasonName)) {
                    CloseReason closeReason = new CloseReason();
                    closeReason.setCloseReasonId(closeReasonId);
                    closeReason.setCloseReasonName(closeReasonName);
                    closeReason.setCloseReasonCode(closeReasonCode);
                    closeReason.setCloseReasonState(closeReasonState);
                    closeReasonList.add(closeReason);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        //将获取的关闭理由列表给closeReasonNames赋值
        if (closeReasonList != null && closeReasonList.size() > 0) {
            // Built only from the filtered list, so names line up index-for-index with
            // closeReasonList.
            closeReasonNames = new String[closeReasonList.size()];
            for (int i = 0; i < closeReasonList.size(); ++i) {
                closeReasonNames[i] = closeReasonList.get(i).getCloseReasonName();
            }
        }
        // The cursor was closed above; the results are in the fields, not in the return value.
        return null;
    }

    /**
     * 执行listener中重写的方法，将结果传递
     */
    @Override
    protected void onPostExecute2(Cursor cursor) {
        // The listener receives (null, null) when no cursor could be obtained.
        if (listener != null) {
            listener.onCloseReasonsLoaded(closeReasonList, closeReasonNames);
        }
    }


    /**
     * 加载关闭理由的异步回调
     */
    public interface OnCloseReasonsLoadedListener {
        /**
         * @param closeReasonList :关闭理由列表
         * @param closeReasonNames : 关闭理由名称列表
         */
        public void onCloseReasonsLoaded(ArrayList<CloseReason> closeReasonList,
                                         String[] closeReasonNames);
    }

}
