/*
 * Shows a list of QPI entries, narrowed by domain, property, category and check-object filters
 * taken from the launching intent, and returns the user's pick to the caller. onCreate reads the
 * filters, then PendingTaskLoader collects the qpiCode of every open task and chains into
 * QpiListLoader. QpiListLoader fills mQPIList with pipe-joined row strings and refreshes
 * QpiListAdapter, which marks a row with a label when its qpiCode is in that pending set. Tapping
 * a row's name opens the detail screen. Tapping its select view runs TaskLookupTask, which returns
 * a single matching task id, opens a pending-task chooser whose result is relayed through
 * onActivityResult, or returns the tapped row's _id.
 */
package com.talvifen.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the click listener for both the name and select views of every row, and
 * onClick tells them apart by view id.
 */
public class QPISelectionActivity extends BaseFlingActivity implements View.OnClickListener {

    /**
     * onActivityResult only reacts to request code 279, so results coming back under this code are
     * ignored.
     */
    private static final int REQUEST_TASK_DETAIL = 16;

    private TextView mTvTitle;
    private ListView lstQPIList;
    private List<String> mQPIList;
    private BaseAdapter mQPIAdapter;
    /**
     * Each all* field holds the localized "all" label for its filter, and a filter is applied only
     * when its value differs from that label.
     */
    private String allField = null;
    private String allProperty = null;
    private String allCategory = null;
    private String allCheckObject = null;
    /**
     * These start equal to the all* labels and are replaced by intent extras when those are
     * non-empty.
     */
    private String fieldFilter = null;
    private String propertyFilter = null;
    private String categoryFilter = null;
    private String checkObjectFilter = null;
    /**
     * Read with a null default, and passed through String.valueOf in queries, so a missing id is
     * sent as the text "null".
     */
    private String mUserId = null;
    private String mUserAccount = null;

    /**
     * Set to the tapped row's _id, and returned as the selection when TaskLookupTask finds no
     * usable task; stays -1 until a select view is tapped.
     */
    private long mChooseid = -1;

    /**
     * Midnight of the current day, written by buildTaskFilter and used as both time bounds in
     * TaskLookupTask.
     */
    private String recordSubmitTime = null;

    private Context mContext;
    /**
     * Holds qpiCode values of open tasks, not qpiIds; the adapter compares them with field 3 of
     * each list entry.
     */
    private List<String> pendingTaskQpiId;

    private View listHeaderView = null;

    /**
     * 252 hides the select view in each row; 253 may add the header row and opens detail in
     * view-only mode.
     */
    private int activityType = 252;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qpi_selection);

        mContext = this;

        // Chained assignment: the label is stored as the "all" value and as the starting filter,
        // so an unfiltered state compares equal.
        allField = fieldFilter = AppUtils.getResString(this, R.string.all_field);
        allProperty = propertyFilter = AppUtils.getResString(this, R.string.all_qpiproperty);
        allCategory = categoryFilter = AppUtils.getResString(this, R.string.all_category);
        allCheckObject = checkObjectFilter = AppUtils.getResString(this, R.string.check_object);


        mUserId = QPIApplication.sharedPreferences.getString("userId", null);
        mUserAccount = QPIApplication.getPreference("userAccount", "");

        Intent intent = getIntent();
        // A missing or empty extra falls back to the "all" label, meaning that filter is not
        // applied.
        if (intent != null) {
            fieldFilter = intent.getStringExtra("FILTER_DOMAIN");
            if (AppUtils.isEmpty(fieldFilter)) {
                fieldFilter = allField;
            }
            propertyFilter = intent.getStringExtra("FILTER_PROPERTY");
            if (AppUtils.isEmpty(propertyFilter)) {
                propertyFilter = allProperty;
            }
            categoryFilter = intent.getStringExtra("FILTER_CATEGORY");
            if (AppUtils.isEmpty(categoryFilter)) {
                categoryFilter = allCategory;
            }
            checkObjectFilter = intent.getStringExtra("FILTER_CHECK_OBJECT");
            if (AppUtils.isEmpty(checkObjectFilter)) {
                checkObjectFilter = allCheckObject;
            }
            // Defaults to 252 when the extra is absent, which gives the list-only mode without
            // select buttons.
            activityType = intent.getIntExtra("QPI ACTIVITY TYPE EXTRA NAME", 252);
        }

        // The header must exist before initListView may add it; the loaders post their results to
        // the main thread, which cannot run them until onCreate returns, so the adapter is set by
        // then.
        initListHeaderView();
        loadPendingTasks();
        initListView();
    }

    /**
     * Builds an extra first row from the normal item layout, showing the "not linked" text in the
     * qualified colour.
     */
    private void initListHeaderView() {
        listHeaderView = getLayoutInflater().inflate(R.layout.qpi_selection_list_item, null);
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.txtCategoryName = (TextView) listHeaderView
                .findViewById(R.id.txt_qpi_name);

        viewHolder.txtCategoryName.setText(R.string.not_link_qpi);
        viewHolder.txtCategoryName.setTextColor(getResources().getColor(R.color.task_list_item_btn_qualified_bg));
        listHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing this row finishes with RESULT_OK and no task id, carrying only the
                // domain and category filters back.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                intent.putExtra("FILTER_DOMAIN", fieldFilter);
                intent.putExtra("FILTER_CATEGORY", categoryFilter);
                finish();
            }
        });
    }

    private void initListView() {
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        if (mTvTitle != null) {
            mTvTitle.setText(getString(R.string.select_qpi));
        }
        ((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);

        lstQPIList = (ListView) findViewById(R.id.lst_qpi_list);
        // The header is added only in mode 253 with the config flag set, and before setAdapter so
        // the ListView accepts it.
        if (253 == activityType
                && ConfigManager.IS_QPI_TASK_DONT_ASSOCIATE_QPI) {
            lstQPIList.addHeaderView(listHeaderView, null, true);
        }

        mQPIAdapter = new QpiListAdapter();
        lstQPIList.setAdapter(mQPIAdapter);
    }

    private void loadPendingTasks() {
        pendingTaskQpiId = new ArrayList<String>();
        new PendingTaskLoader().execute();
    }

    public void onBtnBackClicked(View v) {
        finish();
    }

    private void loadQpiList() {
        mQPIList = new ArrayList<String>();
        new QpiListLoader().execute();
    }

    /**
     * Splits csv on commas, keeping trailing empty values because of the -1 limit, appends each
     * value to args and returns matching placeholders; for example "a,b," yields "?,?,?" and adds
     * "a", "b" and "". Callers must call it where its placeholders fall in the selection so the
     * args line up with them.
     */
    private String appendInArgs(String csv, List<String> args) {
        String[] values = csv.split(",", -1);
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
            args.add(values[i]);
        }
        return placeholders.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            // 279: result of the pending task selection started in TaskLookupTask
            if (279 == requestCode) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }


    class QpiListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The list is null until QpiListLoader starts, so the adapter shows zero rows at
            // first.
            return null == mQPIList ? 0 : mQPIList.size();
        }

        @Override
        public Object getItem(int position) {
            return null == mQPIList ? null : mQPIList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(QPISelectionActivity.this).inflate(R.layout.qpi_selection_list_item, null);
                holder.txtCategoryName = (TextView) convertView
                        .findViewById(R.id.txt_qpi_name);
                holder.txtCategoryName.setOnClickListener(QPISelectionActivity.this);

                // Row mode is fixed per activity, so configuring these views only when inflating
                // is enough for recycled rows.
                if (252 == activityType) {
                    convertView.findViewById(R.id.txt_qpi_select).setVisibility(View.GONE);
                    convertView.findViewById(R.id.view_divider).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.txt_qpi_select).setOnClickListener(QPISelectionActivity.this);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String qpiInfo = mQPIList.get(position);

            // Both views carry the whole entry string so onClick can parse the ids out of
            // whichever one was tapped.
            holder.txtCategoryName.setTag(qpiInfo);
            convertView.findViewById(R.id.txt_qpi_select).setTag(qpiInfo);

            Drawable drawable = getResources().getDrawable(R.drawable.qpi_standard_list_pending_task_label);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // Cleared first because a recycled row may still show the pending label from an
            // earlier position.
            holder.txtCategoryName.setCompoundDrawables(null, null, null, null);

            // Entries are "_id|categorySubdivesion|qpiId|qpiCode"; for "12|Doors|345|Q7" the text
            // is "Doors", and the label is shown if "Q7" is in pendingTaskQpiId.
            if (qpiInfo.contains("|")) {
                holder.txtCategoryName.setText(qpiInfo.split("\\|")[1]);
                if (pendingTaskQpiId.contains(qpiInfo.split("\\|")[3])) {
                    holder.txtCategoryName.setCompoundDrawables(null, null, drawable, null);
                }
            }

            return convertView;
        }
    }

    class ViewHolder {
        private TextView txtCategoryName;
    }

    @Override
    public void onClick(View v) {
        // Field 0 is the list row's _id and field 2 its qpiId.
        String taskInfo = (String) v.getTag();
        String taskId = taskInfo.split("\\|")[0];
        String qpiId = taskInfo.split("\\|")[2];

        switch (v.getId()) {
            case R.id.txt_qpi_select:
                if (!AppUtils.isEmpty(taskInfo)) {
                    // Kept so that handleTaskResult can return this row when no single task is
                    // found.
                    mChooseid = Long.parseLong(taskId);
                    new TaskLookupTask(qpiId).execute();
                }
                break;
            case R.id.txt_qpi_name:
                Intent intent = new Intent(this, QPIDetailActivity.class);
                // The row's _id, not its qpiId, is what the detail screen receives.
                intent.putExtra("qpi id extra name", Long.parseLong(taskId));
                if (253 == activityType) {
                    intent.putExtra("QPI_DETAIL_VIEW_ONLY", true);
                }
                startActivityForResult(intent, REQUEST_TASK_DETAIL);
                break;
        }

    }

    /**
     * Runs the QPI list query off the main thread and appends the rows to mQPIList on the main
     * thread.
     */
    private class QpiListLoader extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryQpiList(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            handleQpiList(result);
        }

        protected Cursor queryQpiList(Void... params) {
            List<String> filterArgs = new ArrayList<String>();
            String filter = "";
            // Each optional clause is joined with AND and adds its argument in the same order as
            // its placeholder.
            if (!allField.equals(fieldFilter)) {
                filter = " qpi_list.domain = ?";
                filterArgs.add(fieldFilter);
            }
            if (!allProperty.equals(propertyFilter)) {
                if (!AppUtils.isEmpty(filter)) {
                    filter += " AND ";
                }
                filter += " qpi_list.qpiproperty = ?";
                filterArgs.add(propertyFilter);
            }
            if (!allCategory.equals(categoryFilter)) {
                if (!AppUtils.isEmpty(filter)) {
                    filter += " AND ";
                }
                filter += " qpi_list.category = ?";
                filterArgs.add(categoryFilter);
            }
            if (!AppUtils.isEmpty(filter)) {
                filter += " AND ";
            }
            // Rows are kept when delFlag is '1' or missing.
            filter += " ( qpi_list.delFlag = '1' OR delFlag IS NULL )  ";
            if (!AppUtils.isEmpty(filter)) {
                filter += " and ";
            }
            //不是标准作业
            filter += "(qpi_list.standardFlag='0' or qpi_list.standardFlag IS NULL ) AND userId=?";
            // The userId argument is added before any check-object ids because the userId
            // placeholder comes earlier in the selection.
            filterArgs.add(String.valueOf(mUserId));
            ContentResolver contentResolver = getContentResolver();
            // The checkObjectQPIIds of every matching check-object row are joined with commas; for
            // rows "3,4" and "9" this gives "3,4,9" and the clause "IN (?,?,?)". With no ids the
            // IS NULL clause is used instead, and a null cursor adds no clause at all.
            if (!allCheckObject.equals(checkObjectFilter)) {
                String selection = "userId =? AND checkObjectName =?";
                String[] selectionArgs = new String[]{String.valueOf(mUserId), checkObjectFilter};
                Cursor checkObjectCursor = contentResolver.query(QPIPhoneProvider.CHECK_OBJECT_URI, null,
                        selection, selectionArgs, null);
                String qpiIds = "";
                if (null != checkObjectCursor) {
                    checkObjectCursor.moveToFirst();
                    while (!checkObjectCursor.isAfterLast()) {
                        if (!AppUtils.isEmpty(qpiIds)) {
                            qpiIds += ",";
                        }
                        qpiIds += checkObjectCursor.getString(checkObjectCursor
                                .getColumnIndex("checkObjectQPIIds"));
                        checkObjectCursor.moveToNext();
                    }
                    if (!AppUtils.isEmpty(qpiIds)) {
                        filter += " AND (qpi_list.qpiId IN (" + appendInArgs(qpiIds, filterArgs) + "))";
                    } else {
                        filter += " AND (qpi_list.qpiId IS NULL)";
                    }
                    checkObjectCursor.close();
                }

            }

            filter += " AND qpiCode != '0' ";

            // Rows are sorted by localCollectStatus descending, then qpiCode ascending.
            return contentResolver.query(QPIPhoneProvider.INFO_AND_TASK_URI, null, filter,
                    filterArgs.toArray(new String[filterArgs.size()]), "localCollectStatus DESC , qpiCode ASC ");
        }

        /**
         * Runs on the main thread, so mQPIList is changed only there before the adapter is
         * notified.
         */
        protected void handleQpiList(Cursor cursor) {
            super.onPostExecute(cursor);
            if (null != cursor) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String taskId = cursor.getString(cursor
                            .getColumnIndex("_id"));
                    String qpiId = cursor.getString(cursor
                            .getColumnIndex("qpiId"));
                    String qpiCode = cursor.getString(cursor
                            .getColumnIndex("qpiCode"));
                    String categorySubdivesion = cursor.getString(cursor
                            .getColumnIndex("categorySubdivesion"));
                    // entry format: _id|categorySubdivesion|qpiId|qpiCode
                    mQPIList.add(taskId + "|" + categorySubdivesion + "|" + qpiId + "|" + qpiCode);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            mQPIAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a selection with three placeholders, for status, endTime and startTime in that
     * order, and sets recordSubmitTime as a side effect, so it must run before that field is read.
     * Tasks whose serverTaskId already has a detail row with sync '2' for this account are
     * excluded.
     */
    private String buildTaskFilter() {

        recordSubmitTime = AppUtils.formatCurrentTime("yyyy-MM-dd") + " 00:00:00";
        String selection = "qpi_task.status=?"
                + " AND qpi_task.endTime >= ? AND qpi_task.startTime <= ? ";
        // Despite its name, this collects distinct non-empty serverTaskId values.
        ArrayList<String> qpiId = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{
                        "serverTaskId"},
                "userAccount=? and qpi_detail.sync = '2'", new String[]{String.valueOf(mUserAccount)}, null);
        if (null != cursor) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String serverTaskId = cursor.getString(cursor.getColumnIndex("serverTaskId"));
                if (!AppUtils.isEmpty(serverTaskId) && !qpiId.contains(serverTaskId)) {
                    qpiId.add(serverTaskId);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        String qpiIds = AppUtils.wrapEach(qpiId, "'");

        if (!AppUtils.isEmpty(qpiIds)) {
            selection += " AND qpi_task.serverTaskId NOT IN (" + qpiIds + ")";
        }

        // The account is written inline into the selection, with single quotes doubled so the
        // literal stays intact.
        selection += " AND qpi_task.userAccount = '" + mUserAccount.replace("'", "''") + "'";
        return selection;
    }

    /**
     * Loads the open tasks for the current filters so the list can mark QPIs that already have
     * one.
     */
    private class PendingTaskLoader extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryPendingTasks(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            handlePendingTasks(result);
        }

        protected Cursor queryPendingTasks(Void... params) {
            // Open means status '1' and a taskCloseStatus that is neither '1' nor '2', or is null.
            String selection = "status = '" + String.valueOf(1) + "'"
                    + " AND (taskCloseStatus NOT IN ( "
                    + "'1'," + "'2'"
                    + " ) OR taskCloseStatus IS NULL)";

            List<String> selectionArgs = new ArrayList<String>();
            // Here the domain and category filters are treated as comma lists matched with IN,
            // while QpiListLoader compares them for equality; the property and check-object
            // filters are not applied.
            if (!allField.equals(fieldFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " qpi_task.domain in ("
                        + appendInArgs(fieldFilter, selectionArgs) + ")";
            }
            if (!allCategory.equals(categoryFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " qpi_task.category in (" + appendInArgs(categoryFilter, selectionArgs) + ")";
            }
            if (null != mUserAccount) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " ( userAccount = ?"
                        + " OR originaluserAccount = ? ) ";
                selectionArgs.add(mUserAccount);
                selectionArgs.add(mUserAccount);
            }

            ContentResolver contentResolver = getContentResolver();
            // The sort order comes from a stored preference, defaulting to qpiCode ascending.
            String sort = QPIApplication.getPreference("PENDING_TASK_SORT_SETTING", "qpi_list.qpiCode ASC");
            Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI, null, selection,
                    selectionArgs.toArray(new String[selectionArgs.size()]), sort);

            return cursor;
        }

        /**
         * The list load starts only after the pending set is filled, so the first draw of the rows
         * can already show the labels.
         */
        protected void handlePendingTasks(Cursor cursor) {
            super.onPostExecute(cursor);
            if (null != cursor) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String qpiCode = cursor.getString(cursor
                            .getColumnIndex("qpiCode"));
                    pendingTaskQpiId.add(qpiCode);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            loadQpiList();
        }
    }

    /**
     * Looks up today's active tasks for the tapped qpiId and decides what to return to the caller.
     */
    private class TaskLookupTask extends AsyncTask<Void, Void, Cursor> {

        private String qpiId = null;

        public TaskLookupTask(String qpiId) {
            this.qpiId = qpiId;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryTask(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            handleTaskResult(result);
        }

        protected Cursor queryTask(Void... params) {
            // buildTaskFilter must run before the argument array is built because it sets
            // recordSubmitTime.
            String selection = buildTaskFilter() + " AND qpiId=?";
            // Arguments map to status, endTime lower bound, startTime upper bound and qpiId; both
            // bounds being today's midnight means a task must span that moment.
            String[] selectionArgs = new String[]{
                    String.valueOf(1),
                    recordSubmitTime,
                    recordSubmitTime,
                    qpiId
            };
            return getContentResolver().query(QPIPhoneProvider.TASK_URI, new String[]{
                    "_id", "serverTaskId"},
                    selection, selectionArgs, null);
        }

        protected void handleTaskResult(Cursor cursor) {
            super.onPostExecute(cursor);
            if (null != cursor) {
                // One match returns its _id, no match falls through to returning mChooseid, and
                // several matches open the chooser under request 279.
                switch (cursor.getCount()) {
                    case 1:
                        cursor.moveToFirst();
                        if (!cursor.isAfterLast()) {
                            long taskId = cursor.getLong(cursor.getColumnIndex("_id"));
                            cursor.close();
                            // A non-positive _id breaks out and falls back to returning mChooseid.
                            if (taskId > 0) {
                                Intent intent = new Intent();
                                intent.putExtra("QPI TASK ID EXTRA NAME", taskId);
                                setResult(RESULT_OK, intent);
                                finish();
                                return;
                            }
                        }
                        break;
                    case 0:
                        break;
                    default:
                        Intent intent = new Intent(mContext, QPIPendingTaskActivity.class);
                        intent.putExtra("QPI SELECTED ID EXTRA NAME", qpiId);
                        intent.putExtra("QPI ACTIVITY TYPE EXTRA NAME", 255);
                        if (!AppUtils.isEmpty(recordSubmitTime)) {
                            intent.putExtra("TASK_DETAIL_SUBMIT_TIME", recordSubmitTime);
                        }
                        startActivityForResult(intent, 279);
                        cursor.close();
                        return;
                }
                cursor.close();
            }

            // Fallback result: the tapped row's _id under the selected-id key.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putLong("QPI SELECTED ID EXTRA NAME", mChooseid);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
