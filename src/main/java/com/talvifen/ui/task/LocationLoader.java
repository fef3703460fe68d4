/*
 * Background loader that finds the current user's open inspection tasks and groups their duty
 * locations by name. Each group is a PatrolPoint holding the earliest end time and a task count.
 * The user id and account are read once in the constructor. loadLocations fills the set and the
 * map, and finishLoad hands both to the listener on the UI thread unless setIsCancel(true) was
 * called. The two steps are protected so that subclasses can run them directly.
 */
package com.talvifen.ui.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.PatrolPoint;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 获取当前用户未完成巡检任务的点检地址列表。
 * 地址名称用 set 去重；map 的 key 为地址名称，value 为点检点（含任务数量）。
 */
public class LocationLoader extends AsyncTask<Void, Void, Boolean> {

    public interface LocationLoadListener {
        /**
         * 点检路线地址加载完成后获取结果。
         *
         * @param locationList 点检地址列表
         * @param locationMap  点检地址map
         */
        void onLocationsLoaded(Set<String> locationList, Map<String, PatrolPoint> locationMap);
    }

    /**
     * These stay null if loading is cancelled before it starts. When the query finds no rows they
     * are empty, and the listener still receives them.
     */
    protected Set<String> locationList = null;
    protected Map<String, PatrolPoint> locationMap = null;
    private String mUserId = null;
    private String mUserAccount = null;
    private Context mContext;
    private ContentResolver contentResolver = null;
    private LocationLoadListener listener = null;
    /**
     * Checked only when loading starts and before the callback, so cancelling mid-query still runs
     * the query but suppresses delivery.
     */
    private boolean isCancel = false;

    public LocationLoader(Context pContext, LocationLoadListener listener) {
        mContext = pContext;
        contentResolver = mContext.getContentResolver();
        mUserAccount = QPIApplication.getPreference("userAccount", "");
        mUserId = QPIApplication.getPreference("userId", "");
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return loadLocations(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishLoad(result);
    }

    protected Boolean loadLocations(Void... params) {
        if (isCancel) {
            return false;
        }

        locationList = new HashSet<String>();
        locationMap = new HashMap<String, PatrolPoint>();

        // 查询任务点检路线
        String qpiWhere = "qpi_duty_location.userId='" + mUserId + "'";
        String taskTableTransaction = "qpi_task.";
        String selection = qpiWhere
                + " AND " + taskTableTransaction + "userAccount = '" + mUserAccount.replace("'", "''") + "'"
                + " AND " + taskTableTransaction + "taskFrom='0'"
                + " AND " + taskTableTransaction + "status = '" + String.valueOf(1) + "'"
                + " AND (" + taskTableTransaction + "taskCloseStatus NOT IN ( '1' ) OR " + taskTableTransaction + "taskCloseStatus IS NULL )"
                + " AND " + taskTableTransaction + "sync NOT IN ( '3',  '4' )";
        // Because rows arrive in ascending endTime order, the first row seen for a name sets the
        // PatrolPoint's end time, which is the earliest.
        String sortOrder = taskTableTransaction + "endTime" + " asc";
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_DUTY_LOCATION_URI, null, selection, null, sortOrder);
        if (cursor == null) {
            return false;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final String dutyLocationId = cursor.getString(cursor.getColumnIndex("dutyLocationId"));
            final String dutyLocationName = cursor.getString(cursor.getColumnIndex("dutyLocationName"));
            final String endTime = cursor.getString(cursor.getColumnIndex("endTime"));
            String patrolIds = cursor.getString(cursor.getColumnIndex("taskDevicePatrAddrIds"));
            // Adds a trailing comma so that the last id can be matched with the same ",id@06,"
            // pattern as the others.
            if (patrolIds != null && !patrolIds.endsWith(",")) {
                patrolIds = patrolIds + ",";
            }
            // 跳过已扫描过的地址
            if (patrolIds != null && !("," + patrolIds).contains("," + dutyLocationId + "@06" + ",")) {
                // Grouping is by name, not id, so rows that share a name but differ in id keep the
                // first row's id.
                if (!locationList.contains(dutyLocationName)) {
                    PatrolPoint pp = new PatrolPoint();
                    pp.setDutyLocationId(dutyLocationId);
                    pp.setDutyLocationName(dutyLocationName);
                    pp.setTaskQuantity(1);
                    pp.setEndTime(endTime);

                    locationList.add(dutyLocationName);
                    locationMap.put(dutyLocationName, pp);
                } else {
                    PatrolPoint pp = locationMap.get(dutyLocationName);
                    pp.setTaskQuantity(pp.getTaskQuantity() + 1);
                    locationMap.put(dutyLocationName, pp);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();

        return true;
    }

    /**
     * The listener is called whatever the result is, so a false result still delivers the
     * (possibly empty or null) collections.
     */
    protected void finishLoad(Boolean result) {
        super.onPostExecute(result);
        if (!isCancel) {
            listener.onLocationsLoaded(locationList, locationMap);
        }
    }

    public void setIsCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }

}
