/*
 * Loads problem types from the content provider in one of two modes chosen at construction,
 * limited to rows with problemTypeState '1' for the stored userId. With loadMain it groups by
 * profId and collects one professional name per group, syncing problem types from the server first
 * when the local table has none and the network is up. Otherwise it builds ProblemItem entries,
 * optionally filtered by a professional name in params[0] and a keyword in params[1].
 * doInBackground2 stores the results in fields and onPostExecute2 passes the list for the active
 * mode to the listener.
 */
package com.talvifen.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.ProblemItem;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.verification.data.sync.DataSyncTask;

import java.util.ArrayList;

public class ProblemTypeTask
        extends BackgroundTask<String, Cursor> {
    private Context mContext = null;
    private ArrayList<ProblemItem> problemTypeList = null;
    private ArrayList<String> mainProblem = null;
    private String[] problemTypeNames = null;

    private ProblemTypeListener mListener = null;

    public static interface ProblemTypeListener {
        public void onProblemTypesLoaded(ArrayList<ProblemItem> problemTypes, String[] names);

        public void onMainProblemsLoaded(ArrayList<String> names);
    }

    /**
     * Fixed at construction; the two-argument constructor leaves it false, selecting the filtered
     * problem-type list.
     */
    private boolean loadMain = false;

    public ProblemTypeTask(Context context, ProblemTypeListener l) {
        mContext = context;
        mListener = l;
    }

    public ProblemTypeTask(Context context, ProblemTypeListener l,
            boolean loadMain) {
        this.loadMain = loadMain;
        mContext = context;
        mListener = l;
    }

    @Override
    protected void onPreExecute2() {
    }

    @Override
    protected void onPostExecute2(Cursor cursor) {
        if (mListener != null) {
            if (loadMain) {
                // Null when the query returned no cursor; otherwise a possibly empty list.
                mListener.onMainProblemsLoaded(mainProblem);
            } else {
                mListener.onProblemTypesLoaded(problemTypeList,
                        problemTypeNames);
            }
        }
    }

    @Override
    protected Cursor doInBackground2(String... params) {
        // Both modes start from rows with problemTypeState '1' that belong to the userId stored in
        // the preferences.
        String where = "problemTypeState='1' AND userId = '"
                + QPIApplication.getPreference("userId", "") + "'";
        if (loadMain) {
            // closes the provider's selection parenthesis so a GROUP BY can be appended
            where += ") group by (profId";
            ContentResolver cr = mContext.getContentResolver();
            Cursor cursor = cr
                    .query(QPIPhoneProvider.PROBLEM_TYPE_URI, null, where,
                            null,
                            null);
            // When the user has no rows locally, a sync is attempted if the network is up, and the
            // table is queried again either way.
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                if (AppUtils.isNetworkConnected(mContext)) {

                    DataSyncTask task = new DataSyncTask(mContext, null);
                    task.syncProblemTypes();
                }
                cursor = cr.query(QPIPhoneProvider.PROBLEM_TYPE_URI, null,
                        where, null,
                        null);
            }
            if (cursor != null) {
                mainProblem = new ArrayList<String>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String problemName = cursor
                            .getString(cursor
                                    .getColumnIndex("professional"));
                    // Rows without a professional name are reported as "其他", the same value the
                    // other mode accepts to find them.
                    if (AppUtils.isEmpty(problemName)) {
                        problemName = "其他";
                    }
                    mainProblem.add(problemName);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } else {
            if (params != null && params.length > 0) {
                String profId = params[0];
                // "其他" matches rows whose professional is empty, NULL or literally that text,
                // mirroring how the main list labels them.
                if ("其他".equals(profId)) {
                    where += " AND (professional = '' OR professional IS NULL OR professional = '"
                            + escapeSql(profId) + "')";
                } else {
                    where += " AND professional = '" + escapeSql(profId) + "'";
                }
            }
            // The second parameter narrows by substring; for example params {"A", "pump"} add
            // professional = 'A' and problemTypeName like '%pump%'. An empty keyword adds nothing.
            if (params != null && params.length > 1) {
                String keyword = params[1];
                if (!AppUtils.isEmpty(keyword)) {
                    where += " AND problemTypeName like '%" + escapeSql(keyword) + "%'";
                }
            }
            Cursor cursor = mContext.getContentResolver().query(
                    QPIPhoneProvider.PROBLEM_TYPE_URI, null,
                    where, null, null);
            if (cursor != null) {
                // Created before the loop, so no matching rows gives an empty list, while a null
                // cursor leaves it null.
                problemTypeList = new ArrayList<ProblemItem>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ProblemItem problemItem = new ProblemItem();
                    String problemId = cursor.getString(cursor
                            .getColumnIndex("problemTypeId"));
                    String problemName = cursor.getString(cursor
                            .getColumnIndex("problemTypeName"));
                    // Rows missing an id or a name are skipped; limit day, maintain flag and
                    // professional are copied as stored, even when empty.
                    if (!AppUtils.isEmpty(problemId)
                            && !AppUtils.isEmpty(problemName)) {
                        problemItem.setProblemId(problemId);
                        problemItem.setProblemName(problemName);
                        problemItem
                                .setProblemLimitDay(cursor.getString(cursor
                                        .getColumnIndex("problemTypeLimitDay")));
                        problemItem
                                .setIsMaintain(cursor.getString(cursor
                                        .getColumnIndex("isMaintain")));
                        problemItem.setProfessional(cursor.getString(cursor
                                .getColumnIndex("professional")));
                        problemTypeList.add(problemItem);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        // Results travel in the fields read by onPostExecute2, not in this return value.
        return null;
    }

    // doubles single quotes so a value cannot break out of its SQL string literal
    private static String escapeSql(String value) {
        // For example "it's" becomes "it''s"; null stays null.
        return value == null ? null : value.replace("'", "''");
    }
}
