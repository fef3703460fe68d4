/*
 * Shows one list that combines the current user's active pending inspection tasks with the
 * matching inspection standards. At start it reads the stored account and id and sets every filter
 * to its "all" string resource. It then runs two background queries in a fixed order:
 * LoadTasksTask fills mQpiTasks on the UI thread and only then starts LoadStandardsTask, which
 * fills mQpiInfos and refreshes the list. Both queries read the same shared filter fields. The
 * list's adapter draws the tasks first and the standards after them, working out which list a row
 * comes from by its position.
 */
package com.talvifen.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.QpiDetail;
import com.talvifen.model.QpiTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class QPITaskAndStandardActivity extends BaseFlingActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Adapter attached to the list view; it reads mQpiTasks and mQpiInfos directly, so both lists
     * are cleared and refilled in place rather than replaced.
     */
    private BaseAdapter mTaskAdapter;
    private BaseAdapter mStandardAdapter;
    /**
     * Filled by showTasks on the UI thread; the adapter shows these rows at positions 0 to size-1.
     */
    private ArrayList<QpiTask> mQpiTasks;
    /**
     * Filled by showStandards; the adapter shows these rows after all the tasks.
     */
    private ArrayList<QpiDetail> mQpiInfos;

    private TextView mTvTitle;
    private ListView  mTaskListView;
    private LinearLayout mSearchLayout;
    private TextView mTvSearch;
    private EditText mEtSearch;

    // filter value
    private String mRate;
    private String mMajor;
    private String mProperty;
    private String mCategory;
    private String mProject;

    /**
     * Null when no account is stored, in which case the task query adds no owner clause.
     */
    private String mUserAccount;
    private String mUserId;

    /**
     * serverTaskIds of tasks that already have a draft detail record (sync '2'); rebuilt from
     * scratch on every task query.
     */
    private ArrayList<String> mDraftTaskIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_list);
        initViews();
    }

    private void initViews() {
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        if (mTvTitle != null) {
            mTvTitle.setText(getString(R.string.filter));
        }
        mQpiTasks = new ArrayList<QpiTask>();
        mQpiInfos = new ArrayList<QpiDetail>();
        mDraftTaskIds = new ArrayList<String>();

        // Both values are null when the key is absent from the shared preferences.
        final SharedPreferences sp = QPIApplication.sharedPreferences;
        mUserAccount = sp.getString("userAccount", null);
        mUserId = sp.getString("userId", null);

        // These defaults must be set before loadTasks, because both queries call equals on every
        // filter field.
        mMajor = getString(R.string.all_field);
        mProject = getString(R.string.all_qpiproperty);
        mCategory = getString(R.string.all_category);
        mRate = getString(R.string.all_time);
        mProperty = getString(R.string.all_qpiproperty);
        ImageView iv = (ImageView) findViewById(R.id.titleImage);
        iv.setBackgroundResource(R.drawable.filter_image_up);
        iv.setVisibility(View.VISIBLE);
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.INVISIBLE);
        mTaskAdapter = new TaskListAdapter(this);
        mStandardAdapter = new StandardListAdapter(this);
        mTaskListView = (ListView) findViewById(R.id.firstListView);
        mTaskListView.setAdapter(mTaskAdapter);
        mTaskListView.setOnItemClickListener(this);

        mSearchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        mSearchLayout.setVisibility(View.VISIBLE);
        mTvSearch = (TextView) findViewById(R.id.tvSearch);
        mTvSearch.setOnClickListener(this);
        mEtSearch = (EditText) findViewById(R.id.etSearch);

        // Starts the load chain only after the adapter and the search field exist, because the
        // later stages use them.
        loadTasks();
    }

    private void loadTasks() {
        // Each call starts a new task; the chain it starts ends when the standards are shown.
        new LoadTasksTask().execute();
    }

    public void onBtnBackClicked(View v) {
        finish();
    }

    /**
     * Class for performing a query to display tasks in the filter list and its
     * associated standards.
     */
    private class LoadTasksTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * Runs on a worker thread; the cursor it returns is passed to onPostExecute on the UI
         * thread.
         */
        @Override
        protected Cursor doInBackground(Void... params) {
            return queryTasks(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            showTasks(result);
        }

        /**
         * Always starts with status = 1, so selection is never empty and every later clause is
         * joined with AND. With only mMajor set to X and account a, the args are ["1", X, a, a,
         * now, now], in the same order as the placeholders. mRate filters the category column and
         * mCategory filters frequece.
         */
        protected Cursor queryTasks(Void... params) {
            ArrayList<String> selectionArgs = new ArrayList<String>();
            String selection = "status = ?";
            selectionArgs.add(String.valueOf(1));
            if (!mMajor.equals(getString(R.string.all_field))) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " qpi_task.domain = ?";
                selectionArgs.add(mMajor);
            }

            if (!mProject.equals(getString(R.string.all_qpiproperty))) {
            	if (!AppUtils.isEmpty(selection)) {
    				selection += " AND ";
    			}
                selection += " project = ?";
                selectionArgs.add(mProject);
            }

            if (!mCategory.equals(getString(R.string.all_category))) {
            	if (!AppUtils.isEmpty(selection)) {
    				selection += " AND ";
    			}
                selection += " frequece = ?";
                selectionArgs.add(mCategory);
            }

            if (!mRate.equals(getString(R.string.all_time))) {
            	if (!AppUtils.isEmpty(selection)) {
    				selection += " AND ";
    			}
                selection += " qpi_task.category = ?";
                selectionArgs.add(mRate);
            }

            // A task matches when the user is either its current or its original owner, so the
            // account is bound twice.
            if (mUserAccount != null) {
            	if (!AppUtils.isEmpty(selection)) {
    				selection += " AND ";
    			}
				selection += " ( userAccount = ? OR "
						+ "originaluserAccount = ? ) ";
				selectionArgs.add(mUserAccount);
				selectionArgs.add(mUserAccount);
			}

        	// The same timestamp is bound to both bounds, so only tasks whose startTime..endTime
        	// range contains the current moment match.
        	String curTime = AppUtils.formatMillis(new Date().getTime(), "yyyy-MM-dd HH:mm:ss.0");
        	if (!AppUtils.isEmpty(selection)) {
                selection += " AND ";
            }
        	selection += "endTime >= ? AND startTime <= ? ";
        	selectionArgs.add(curTime);
        	selectionArgs.add(curTime);

            ContentResolver resolver = getContentResolver();
        	// The sort order comes from a stored preference and defaults to qpiCode ascending.
        	final String sortSetting = QPIApplication.getPreference(
        			"PENDING_TASK_SORT_SETTING", "qpi_list.qpiCode ASC");

        	// collect the tasks that already have a draft record, they are excluded below
        	mDraftTaskIds.removeAll(mDraftTaskIds);
        	// Finds this account's draft detail rows; when mUserAccount is null, String.valueOf
        	// binds the text "null".
        	final Cursor tempCursor = resolver.query(
					QPIPhoneProvider.TASK_DETAIL_URI,
					new String[] { "serverTaskId" },
					"userAccount=?"
							+ " and qpi_detail.sync = '2'",
					new String[] { String.valueOf(mUserAccount) }, null);

			if (tempCursor != null) {
				// Skips empty ids and duplicates, so each draft task is excluded only once; the
				// cursor is closed after the scan.
				tempCursor.moveToFirst();
				while (!tempCursor.isAfterLast()) {
					final String serverTaskId = tempCursor
							.getString(tempCursor
									.getColumnIndex("serverTaskId"));
					if (!AppUtils.isEmpty(serverTaskId)
							&& !mDraftTaskIds.contains(serverTaskId)) {
						mDraftTaskIds.add(serverTaskId);
					}
					tempCursor.moveToNext();
				}
				tempCursor.close();
			}
			// Adds one "?" per draft id and appends the ids after the time args, in the same
			// order. For example, two ids give " and serverTaskId NOT IN (?,?)".
			if (!mDraftTaskIds.isEmpty()) {
				StringBuilder placeholders = new StringBuilder();
				for (String draftTaskId : mDraftTaskIds) {
					if (placeholders.length() > 0) {
						placeholders.append(",");
					}
					placeholders.append("?");
					selectionArgs.add(draftTaskId);
				}
				selection += " and serverTaskId"
						+ " NOT IN (" + placeholders + ")";
			}

            // A null projection returns all columns; showTasks closes this cursor.
            return resolver.query(QPIPhoneProvider.TASK_INFO_URI, null, selection,
                    selectionArgs.toArray(new String[selectionArgs.size()]), sortSetting);
        }

        /**
         * Runs on the UI thread. If the cursor is null or closed, the task list is left as it was
         * and the standards are not loaded.
         */
        protected void showTasks(Cursor result) {
            super.onPostExecute(result);
            if (result != null && !result.isClosed()) {
                mQpiTasks.removeAll(mQpiTasks);
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    QpiTask task = new QpiTask();
                    task.setQpiCode(result.getString(result.getColumnIndex("qpiCode")));
                    task.setCategorySubdivesion(result.getString(result.getColumnIndex("categorySubdivesion")));
                    String endTime = result.getString(result.getColumnIndex("endTime"));
                    // For a value in the form yyyy-MM-dd HH:mm:ss, characters 5 to 9 keep only
                    // MM-dd. Values of five characters or fewer are kept whole, and Math.min
                    // handles values shorter than ten.
                    if (endTime != null && endTime.length() > 5) {
                    	endTime = endTime.substring(5, Math.min(10, endTime.length()));
                    }
                    task.setEndTime(endTime);
                    task.setDomain(result.getString(result.getColumnIndex("domain")));
                    task.setInspector(result.getString(result.getColumnIndex("inspector")));
                    task.setCategory(result.getString(result.getColumnIndex("category")));
                    task.setFrequece(result.getString(result.getColumnIndex("frequece")));
                    task.setScore(result.getString(result.getColumnIndex("score")));

                    mQpiTasks.add(task);
                    result.moveToNext();
                }
                result.close();

                // Starting the standards load here makes it run only after the tasks are in place.
                new LoadStandardsTask().execute();
            }
        }
    }

    /**
     * Second stage of the load: it queries standards with the shared domain, project and frequece
     * filters, plus the property filter and the search text, and then refreshes the combined list.
     */
    private class LoadStandardsTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryStandards(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            showStandards(result);
        }

        /**
         * The selection starts empty, so the first filter clause has no AND before it. The
         * delFlag, standardFlag and userId clauses are always added. With no filters and search
         * text ab, the args are ["%ab%", "%ab%", "%ab%", userId].
         */
        protected Cursor queryStandards(Void... params) {
        	String selection = "";
        	ArrayList<String> selectionArgs = new ArrayList<String>();
        	if (!mMajor.equals(getString(R.string.all_field))) {
        		if (!AppUtils.isEmpty(selection)) {
        			selection += " AND ";
        		}
        		selection += " qpi_task.domain = ?";
        		selectionArgs.add(mMajor);
        	}
        	if (!mProject.equals(getString(R.string.all_qpiproperty))){
        		if (!AppUtils.isEmpty(selection)) {
        			selection += " AND ";
        		}
        		selection += " project = ?";
        		selectionArgs.add(mProject);
        	}
        	if (!mCategory.equals(getString(R.string.all_category))) {
        		if (!AppUtils.isEmpty(selection)) {
        			selection += " AND ";
        		}
        		selection += " frequece = ?";
        		selectionArgs.add(mCategory);
        	}
        	if (!mProperty.equals(getString(R.string.all_qpiproperty))) {
        		if (!AppUtils.isEmpty(selection)) {
        			selection += " AND ";
        		}
        		selection += " qpiproperty = ?";
        		selectionArgs.add(mProperty);
        	}
        	if (!AppUtils.isEmpty(selection)) {
        		selection += " AND ";
        	}
        	selection += " ( delFlag = '1' OR delFlag IS NULL )  ";
        	// A non-empty search text matches as a substring of the code, the description or the
        	// subdivision, with the same %text% bound three times.
        	String searchValue = mEtSearch.getText().toString();
            if (!AppUtils.isEmpty(searchValue)) {
            	selection += " and (qpiCode like ? or contentDesc like ? or categorySubdivesion like ?)";
            	selectionArgs.add("%" + searchValue + "%");
            	selectionArgs.add("%" + searchValue + "%");
            	selectionArgs.add("%" + searchValue + "%");
            }
            if (!AppUtils.isEmpty(selection)) {
        		selection += " and ";
        	}
        	selection += "(standardFlag='0' or standardFlag IS NULL ) AND userId=?";
        	// A null mUserId is bound as the text "null".
        	selectionArgs.add(String.valueOf(mUserId));
            final String sortOrder = "qpiCode asc ";
            ContentResolver resolver = getContentResolver();
            // showStandards reads the columns by position (2, 3, 4, 5, 6, 11), so those positions
            // must match AppConstants.QPI_PROJECTION.
            return resolver.query(QPIPhoneProvider.QPI_LIST_URI, AppConstants.QPI_PROJECTION, selection,
                    selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder);
        }

        /**
         * Notifies mTaskAdapter, the adapter that shows both lists, so the list redraws only once
         * both loads have finished.
         */
        protected void showStandards(Cursor result) {
            super.onPostExecute(result);
            if (result != null && !result.isClosed()) {
                mQpiInfos.removeAll(mQpiInfos);
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    QpiDetail qpiDetail = new QpiDetail();
                    qpiDetail.setQpiCode(result.getString(2));
                    qpiDetail.setCategorySubdivesion(result.getString(5));
                    qpiDetail.setQpiproperty(result.getString(11));
                    qpiDetail.setDomain(result.getString(3));
                    qpiDetail.setCategory(result.getString(4));
                    qpiDetail.setScore(result.getString(6));
                    mQpiInfos.add(qpiDetail);
                    result.moveToNext();
                }
                result.close();
                mTaskAdapter.notifyDataSetChanged();
            }
        }
    }

    // lists the tasks first, followed by the standards
    private class TaskListAdapter extends BaseAdapter {

        /**
         * Used only to get the LayoutInflater for the rows.
         */
        private Context mContext;

        public TaskListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // With 3 tasks and 2 standards the count is 5, and position 4 maps to
            // mQpiInfos.get(1).
            return mQpiTasks.size() + mQpiInfos.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns no row objects, and getItemId returns 0 for every row.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Task rows inflate a new layout on every call and never set a tag, so a task view
            // cannot be reused as a standard row.
            if (position < mQpiTasks.size()) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.pending_task_list_item, null);
                TextView tvCode = (TextView) convertView.findViewById(R.id.tvNumber);
                TextView tvCategoryDescription = (TextView) convertView.findViewById(R.id.tvTitle);
                TextView tvEndDate = (TextView) convertView.findViewById(R.id.tvDate);
                TextView tvProperty = (TextView) convertView.findViewById(R.id.tvItem);
                TextView tvPerson = (TextView) convertView.findViewById(R.id.tvIQpiPersonName);
                TextView tvCategory = (TextView) convertView.findViewById(R.id.tvIQpiCategory);
                TextView tvRate = (TextView) convertView.findViewById(R.id.tvIQpiRate);
                TextView tvScore = (TextView) convertView.findViewById(R.id.tvIQpiScore);

                QpiTask qpiTask = mQpiTasks.get(position);
                tvCode.setText(qpiTask.getQpiCode());
                tvCategoryDescription.setText(qpiTask.getCategorySubdivesion());
                tvEndDate.setText(qpiTask.getEndTime());
                tvProperty.setText(qpiTask.getDomain());
                tvPerson.setText(qpiTask.getInspector());
                tvCategory.setText(qpiTask.getCategory());
                tvRate.setText(qpiTask.getFrequece());
                tvScore.setText(qpiTask.getScore());

            } else {
                ViewHolder holder;
                // Reuses a view only when it carries a ViewHolder, which is set below on standard
                // rows only.
                if(convertView == null || convertView.getTag() == null){
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.qpi_list_item, null);

                    holder.tvCode = (TextView) convertView.findViewById(R.id.tvNumber);
                    holder.tvCategoryDescription = (TextView) convertView.findViewById(R.id.tvTitle);
                    holder.tvProperty = (TextView) convertView.findViewById(R.id.tvQpiProprty);
                    holder.tvDomain = (TextView) convertView.findViewById(R.id.tvMajor);
                    holder.tvCategory = (TextView) convertView.findViewById(R.id.tvQpiCategory);
                    holder.tvScore = (TextView) convertView.findViewById(R.id.tvQpiScore);
                }else{
                    holder = (ViewHolder) convertView.getTag();
                }

                // Standard rows follow the tasks, so the task count is subtracted to get the index
                // in mQpiInfos.
                QpiDetail data = mQpiInfos.get(position - mQpiTasks.size());
                holder.tvCode.setText(data.getQpiCode());
                holder.tvCategoryDescription.setText(data.getCategorySubdivesion());
                holder.tvProperty.setText(data.getQpiproperty());
                holder.tvDomain.setText(data.getDomain());
                holder.tvCategory.setText(data.getCategory());
                holder.tvScore.setText(data.getScore());
                convertView.setTag(holder);
            }
            return convertView;
        }

        /**
         * Caches the row's text views so a reused view skips the findViewById lookups; the
         * standard branch assigns only six of these fields.
         */
        private class ViewHolder {
            private TextView tvCode;
            private TextView tvCategoryDescription;
            private TextView tvEndDate;
            private TextView tvProperty;
            private TextView tvPerson;
            private TextView tvCategory;
            private TextView tvRate;
            private TextView tvScore;
            private TextView tvDomain;
        }
    }

    /**
     * CursorAdapter created with no cursor and auto-requery on; bindView reads the same column
     * positions as showStandards.
     */
    private class StandardListAdapter extends CursorAdapter {
        private LayoutInflater inflater = null;

        public StandardListAdapter(Context context) {
            super(context, null, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvCode = (TextView) view.findViewById(R.id.tvNumber);
            TextView tvCategoryDescription = (TextView) view.findViewById(R.id.tvTitle);
            TextView tvProperty = (TextView) view.findViewById(R.id.tvQpiProprty);
            TextView tvDomain = (TextView) view.findViewById(R.id.tvMajor);
            TextView tvCategory = (TextView) view.findViewById(R.id.tvQpiCategory);
            TextView tvScore = (TextView) view.findViewById(R.id.tvQpiScore);
            tvCode.setText(cursor.getString(2));
            tvDomain.setText(cursor.getString(3));
            tvCategory.setText(cursor.getString(4));
            tvScore.setText(cursor.getString(6));
            tvProperty.setText(cursor.getString(11));
            tvCategoryDescription.setText(cursor.getString(5));

            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflater is fetched once, on the first call, and then reused.
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }
            return inflater.inflate(R.layout.qpi_list_item, parent, false);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
    }

}
