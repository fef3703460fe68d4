/*
 * Shows the current user's recently used colleagues from the content provider's colleague table
 * and returns a choice to the calling screen. onCreate reads the launch extras, showLoading wires
 * up the list and the submit button, and PersonLoadTask then queries off the main thread and fills
 * the shared persons list that PersonAdapter draws. In single-choice mode a tap stamps that
 * colleague's history time and finishes with personName and personId. In multi-choice mode taps
 * toggle entries in the parallel mUserIds and mUserNames lists, which submit returns. The "more"
 * row opens InspectHelpUserActivity with the same selection state and relays its result back
 * unchanged.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.UserInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 人员快速搜索页
 */
public class InspectPersonSearchActivity extends PNBaseActivity
        implements View.OnClickListener {

    /**
     * Rows drawn by PersonAdapter; only showColleagues fills it, and the row delete icon shrinks
     * it.
     */
    private ArrayList<UserInfo> persons = null;
    private BaseAdapter personAdapter = null;
    private ListView lvPerson = null;

    /**
     * Writes and clears colleague history times, which are the values the load query filters and
     * sorts on.
     */
    private MaintainTaskRecordManager qpiProjectTaskUtil = null;
    /**
     * Filled from the extra; if it is empty, queryColleagues falls back to the id of project and
     * writes it back here.
     */
    private String projectId = null;
    /**
     * Kept apart from projectId and only forwarded to InspectHelpUserActivity under the
     * "projectId" key.
     */
    private String pId = null;
    private ProjectInfo project = null;
    private Context mContext = null;

    private UserInfo qpiPerson = null;

    /**
     * Single choice is the default when the caller passes no "mSingleChoose" extra.
     */
    private boolean mSingleChoose = true;
    private Button mBtnTextRight;

    /**
     * mUserIds and mUserNames are parallel lists: one index holds one chosen person's id and name,
     * so every add or remove must touch both.
     */
    private ArrayList<String> mUserIds;
    private ArrayList<String> mUserNames;

    private String fromName = null;
    /**
     * Request code that onActivityResult matches to recognise the result of the "more" screen.
     */
    private static final int REQUEST_QPI_PERSON_ACTIVITY = 0x119;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_quick_search);
        qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
        mContext = this;
        Intent intent = getIntent();

        projectId = intent.getStringExtra("QPI_PROJECT_ID_EXTRA");
        project = (ProjectInfo) intent.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
        fromName = intent.getStringExtra("name");
        mSingleChoose = intent.getBooleanExtra("mSingleChoose", true);
        mUserIds = intent.getStringArrayListExtra("userids");
        mUserNames = intent.getStringArrayListExtra("usernames");
        pId = intent.getStringExtra("mProjectId");
        // Must run before the task starts, because onPostExecute writes into persons and notifies
        // personAdapter, and both are created in showLoading.
        showLoading();

        new PersonLoadTask().execute();
    }

    /**
     * Sets up the list, adapter, click listeners and submit button, and replaces missing selection
     * lists; it shows no progress view itself.
     */
    private void showLoading() {
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        findViewById(R.id.rlMorePersonLayout).setOnClickListener(this);
        lvPerson = (ListView) findViewById(R.id.personList);
        persons = new ArrayList<UserInfo>();
        personAdapter = new PersonAdapter();
        lvPerson.setAdapter(personAdapter);
        lvPerson.setOnItemClickListener(onItemClickListener);

        Button btn = (Button) findViewById(R.id.btnRight);
        btn.setVisibility(View.GONE);
        mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
        mBtnTextRight.setText(R.string.submit);
        mBtnTextRight.setOnClickListener(this);
        // Submit is only needed for multi-choice, since a single-choice tap returns at once.
        if (mSingleChoose) {
            mBtnTextRight.setVisibility(View.GONE);
        } else {
            mBtnTextRight.setVisibility(View.VISIBLE);
        }

        // The caller may leave these extras out; empty lists let indexOf, contains and the result
        // intent work without null checks.
        if (mUserIds == null) {
            mUserIds = new ArrayList<String>();
        }
        if (mUserNames == null) {
            mUserNames = new ArrayList<String>();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            handleItemSelection(view, i, l);
        }

        // The UserInfo is read from the name view's tag, which getView sets, rather than being
        // looked up in persons by position.
        private void handleItemSelection(View view, int position, long rowid) {
            PersonAdapter.PersonViewHolder viewHolder = (PersonAdapter.PersonViewHolder) view.getTag();
            TextView name = viewHolder.nameText;
            UserInfo userInfo = (UserInfo) name.getTag();
            if (mSingleChoose) {
                qpiPerson = userInfo;
                // Stamps the current time in milliseconds as a string, so this colleague is listed
                // first on the next load.
                qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(), System.currentTimeMillis()
                        + "");
                returnSelectedPerson();
            } else {
                String id = userInfo.getUserid();
                String na = userInfo.getUserName();
                // Toggles membership: an index of -1 adds the person, otherwise the entry at that
                // index is removed from both lists. Example: ids [a, b] and names [A, B]; tapping
                // b finds index 1 and leaves [a] and [A].
                int index = mUserIds.indexOf(id);
                if (index >= 0) {
                    mUserIds.remove(index);
                    mUserNames.remove(index);
                } else {
                    mUserIds.add(id);
                    mUserNames.add(na);
                }
                // Redraws the rows so each checkbox again matches mUserIds.
                personAdapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Returns the single pick in qpiPerson under the "personName" and "personId" keys and closes
     * the screen.
     */
    private void returnSelectedPerson() {
        Intent intent = new Intent();
        intent.putExtra("personName", qpiPerson.getUserName());
        intent.putExtra("personId", qpiPerson.getUserid());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void onBtnBackClicked(View btnBack) {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Hands the current selection lists and mode to the "more" screen so it can carry on from
        // them.
        if (view.getId() == R.id.rlMorePersonLayout) {
            Intent more = new Intent(this, InspectHelpUserActivity.class);
            more.putStringArrayListExtra("userids", mUserIds);
            more.putExtra("name", fromName);
            more.putStringArrayListExtra("usernames", mUserNames);
            more.putExtra("projectId", pId);
            more.putExtra("mSingleChoose", mSingleChoose);
            InspectPersonSearchActivity.this.startActivityForResult(more,
                    REQUEST_QPI_PERSON_ACTIVITY);
        } else if (view == mBtnTextRight) {
            // Every chosen id is stamped in the history before both parallel lists are returned.
            qpiProjectTaskUtil.markColleaguesHistory(mUserIds, System.currentTimeMillis()
                    + "");
            Intent intent = new Intent();
            intent.putExtra("userids", mUserIds);
            intent.putExtra("usernames", mUserNames);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries data from the "more" screen becomes this screen's result
        // unchanged; a return without data keeps this screen open.
        if (REQUEST_QPI_PERSON_ACTIVITY == requestCode && data != null) {
            if (mSingleChoose) {
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Runs the colleague query in the background and builds the rows on the main thread from the
     * returned cursor.
     */
    private class PersonLoadTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * Ids already shown during one load, used to keep a single row per colleague;
         * queryColleagues resets it on each run.
         */
        private ArrayList<String> personList;

        @Override
        protected Cursor doInBackground(Void... voi) {
            return queryColleagues();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            showColleagues(cursor);
        }

        protected Cursor queryColleagues(Void... voi) {
            personList = new ArrayList<String>();
            // Limits rows to the logged-in user, to entries with a non-zero history time and to
            // relationship values '1', '2' or '3'.
            String selection = "userId=\'"
                    + QPIApplication.sharedPreferences.getString("userId", null)
                    + "\' ";
            selection += " AND historyTime IS NOT NULL AND historyTime != 0"
                    + " AND relationship " +
                    " IN ('1','2','3') ";
            if (AppUtils.isEmpty(projectId) && project != null) {
                projectId = project.getProjectId();
            }
            if (!AppUtils.isEmpty(projectId)) {
                // double single quotes so the id cannot break out of the SQL literal
                selection += " AND projectId=\'" + projectId.replace("'", "''") + "\'";
            }
            NoticeLogger.info("selection:" + selection);
            ContentResolver cr = getContentResolver();
            // Newest first, so the duplicate check in showColleagues keeps each colleague's latest
            // time.
            return cr.query(QPIPhoneProvider.COLLEAGUE_URI, null, selection, null,
                    "historyTime DESC");
        }

        protected void showColleagues(Cursor cursor) {
            // A null or closed cursor leaves the current rows as they are.
            if (cursor == null || cursor.isClosed()) {
                return;
            }
            persons.clear();
            // For an empty cursor, moveToFirst leaves it after the last row, so the loop body
            // never runs and the list ends up empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UserInfo userInfo = new UserInfo();
                userInfo.setUserid(cursor.getString(cursor
                        .getColumnIndex("colleagueUserId")));
                userInfo.setUserName(cursor.getString(cursor
                        .getColumnIndex("userName")));
                userInfo.setUserAccount(cursor.getString(cursor
                        .getColumnIndex("userAccount")));
                userInfo.setHistoryTime(cursor.getString(cursor
                        .getColumnIndex("historyTime")));
                // keep only the first (most recent) row of each colleague
                if (!personList.contains(userInfo.getUserid())) {
                    personList.add(userInfo.getUserid());
                    persons.add(userInfo);
                }
                cursor.moveToNext();
            }
            // The task owns the cursor, so it is closed once every row is copied out.
            cursor.close();
            personAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Draws each entry of persons with name, last-used time, a delete icon and, in multi-choice
     * mode, a checkbox.
     */
    private class PersonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return persons.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PersonViewHolder personViewHolder = null;
            final UserInfo userInfo = persons.get(position);
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(),
                        R.layout.inspect_person_list_item, null);
                personViewHolder = new PersonViewHolder();
                personViewHolder.nameText = (TextView) convertView
                        .findViewById(R.id.tv);
                personViewHolder.tvTime = (TextView) convertView
                        .findViewById(R.id.tvTime);
                personViewHolder.deleteImage = (ImageView) convertView
                        .findViewById(R.id.iv);
                personViewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.chectBox);
                convertView.setTag(personViewHolder);
            } else {
                personViewHolder = (PersonViewHolder) convertView.getTag();
            }
            personViewHolder.deleteImage.setVisibility(View.VISIBLE);
            String name = userInfo.getUserName();
            personViewHolder.nameText.setText(name);
            // The row's UserInfo rides on the name view so the item click handler can get it back
            // from the clicked view.
            personViewHolder.nameText.setTag(userInfo);
            SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
            // historyTime holds milliseconds as text; the query leaves out null and zero times, so
            // each shown row has a value to format as month, day, hour and minute.
            String time = sdf.format(new Date(Long.parseLong(userInfo.getHistoryTime())));
            personViewHolder.tvTime.setText(time);
            personViewHolder.tvTime.setVisibility(View.VISIBLE);
            // Delete drops the row from the list and clears that colleague's history, so the query
            // leaves the colleague out next time.
            personViewHolder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    persons.remove(position);
                    qpiProjectTaskUtil.resetColleagueHistory(userInfo
                            .getUserAccount());
                    PersonAdapter.this.notifyDataSetChanged();
                }
            });

            // The checked state is set both ways because a recycled row keeps whatever state it
            // last had.
            if (mSingleChoose) {
                personViewHolder.mCheckBox.setVisibility(View.GONE);
            } else {
                personViewHolder.mCheckBox.setVisibility(View.VISIBLE);
                String id = userInfo.getUserid();
                if (mUserIds.contains(id)) {
                    personViewHolder.mCheckBox.setChecked(true);
                } else {
                    personViewHolder.mCheckBox.setChecked(false);
                }
            }
            return convertView;
        }

        /**
         * Cached in the row's tag so recycled rows skip findViewById.
         */
        class PersonViewHolder {
            TextView nameText;
            TextView tvTime;
            ImageView deleteImage;
            CheckBox mCheckBox;
        }

    }
}
