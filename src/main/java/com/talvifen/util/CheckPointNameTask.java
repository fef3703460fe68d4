/*
 * Looks up one inspection location's name on a background thread and hands it back on the UI
 * thread through OnCheckPointLoadedListener. The constructor captures the id and the stored
 * userId. doInBackground strips any "@" suffix from the id and queries the duty-location table for
 * a row matching both. onPostExecute then reports the trimmed id, an empty path and the found
 * name.
 */
package com.talvifen.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;

/**
 * 查询巡检地点name（根据巡检地点id去查找巡检地点表）
 */
public class CheckPointNameTask extends AsyncTask<Void, Void, Void> {

    private Context mContext = null;
    private String mCheckPointId = "";
    private OnCheckPointLoadedListener mListener = null;
    private String mUserId = null;
    /**
     * Only set here, so the listener's path argument is "".
     */
    private String mPath = "";
    /**
     * Stays "" when no row matches, so listeners get an empty name rather than null.
     */
    private String mCheckPointName = "";

    /**
     * @param context Context对象
     * @param checkPointId  巡检地点id
     * @param listener      OnCheckPointLoadedListener回调
     */
    public CheckPointNameTask(Context context, String checkPointId, OnCheckPointLoadedListener listener) {
        mCheckPointId = checkPointId;
        mContext = context;
        mListener = listener;
        // Read once at construction; the query filters by it, so rows belonging to other users are
        // never matched.
        mUserId = QPIApplication.getPreference("userId", "");
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadCheckPointName(params);
    }

    @Override
    protected void onPostExecute(Void param) {
        notifyListener(param);
    }

    protected Void loadCheckPointName(Void... param) {
        // Keeps only the text before the last "@": "A12@3@x" becomes "A12@3". The trimmed id is
        // also what the listener receives.
        if (mCheckPointId.contains("@")) {
            int firstIndex = mCheckPointId.lastIndexOf("@");
            mCheckPointId = (firstIndex == -1 ? mCheckPointId : mCheckPointId
                    .substring(0, firstIndex));
        }
        ContentResolver cr = mContext.getContentResolver();
        String where = "userId=? AND dutyLocationId=?";
        String[] selectionArgs = new String[]{
                mUserId, mCheckPointId
        };
        Cursor cursor = cr.query(QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null, where, selectionArgs, null);
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the isAfterLast
            // check skips the read; only the first matching row is used.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                mCheckPointName = cursor.getString(cursor.getColumnIndex("dutyLocationName"));
            }
            cursor.close();
        }
        return null;
    }


    /**
     * 查询结束，回传巡检地点name和path
     * @param param null
     */
    protected void notifyListener(Void param) {
        super.onPostExecute(param);
        // Without a listener the query still runs but its result is dropped.
        if (mListener != null) {
            mListener.onCheckPointLoaded(mCheckPointId, mPath, mCheckPointName);
        }
    }

    /**
     * 查询巡检地点回调
     */
    public interface OnCheckPointLoadedListener {
        /**
         * @param locationId   巡检地点id
         * @param path         路径，始终为空
         * @param locationName 巡检地点name
         */
        public void onCheckPointLoaded(String locationId, String path, String locationName);
    }

}
