/*
 * Lets the user choose colleagues for a project, either one with a single tap or as a checked set,
 * and returns the choice to the caller. The launching intent supplies the preselected ids and
 * names, the project, a name that selects the data source, and the single or multi mode; onCreate
 * wires the views and starts a search. One of two AsyncTasks queries either project users or
 * patrol persons off the main thread and refills mUsers, which the adapter shares by reference. In
 * multi mode, taps toggle ids in mUserIds and Submit returns the lists, while Back compares
 * mUserIds with the snapshot in mUserOldIds and asks before discarding changes. In single mode, a
 * tap returns that user at once.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.customviews.MessageDialog;
import com.selnedor.ui.PNBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class InspectHelpUserActivity extends PNBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView mTvTitle;
    private LinearLayout mSearchLayout;
    private TextView mTvSearch;
    private EditText mEtSearch;
    private Button mBtnTextRight;
    private ListView mListView;
    private BaseAdapter mAdapter;
    private ArrayList<UserInfo2> mUsers;
    /**
     * mUserIds and mUserNames start as the intent's lists, are edited in place and are returned on
     * submit; mUserOldIds is a copy of the starting ids kept for the Back check.
     */
    private ArrayList<String> mUserIds, mUserNames, mUserOldIds;
    private MaintainTaskRecordManager qpiProjectTaskUtil;
    private String mUserId;
    /**
     * When false, the row for the logged-in user is left out of the displayed list.
     */
    private boolean shouldShowSelf = true;
    private boolean mSingleChoose = false;
    private String fromName = null;
    private String projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Intent i = getIntent();
        mUserIds = i.getStringArrayListExtra("userids");
        projectId = i.getStringExtra("projectId");
        fromName = i.getStringExtra("name");
        // Only an explicit false extra clears the flag; a missing extra or true keeps the default.
        if (i.hasExtra("shouldShowSelf")) {
            boolean should = i.getBooleanExtra("shouldShowSelf", true);
            if (!should) {
                shouldShowSelf = false;
            }
        }
        mUserNames = i.getStringArrayListExtra("usernames");
        mSingleChoose = i.getBooleanExtra("mSingleChoose", false);
        mUserId = QPIApplication.getPreference("userId", "");
        // showLoading sets up the views and lists and must run before loadUsers, which reads
        // mEtSearch and the lists.
        showLoading();
        loadUsers();
    }

    private void showLoading() {
        mTvTitle = ((TextView) findViewById(R.id.tvTitle));
        if (mTvTitle != null) {
            mTvTitle.setText(getString(R.string.filter));
        }
        mSearchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        mSearchLayout.setVisibility(View.VISIBLE);

        mTvSearch = (TextView) findViewById(R.id.tvSearch);
        mTvSearch.setOnClickListener(this);

        mEtSearch = (EditText) findViewById(R.id.etSearch);

        ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
        titleImage.setVisibility(View.VISIBLE);

        mUsers = new ArrayList<UserInfo2>();
        // Missing extras become empty lists, so the later contains, add and remove calls need no
        // null checks.
        if (mUserIds == null) {
            mUserIds = new ArrayList<String>();
        }
        if (mUserNames == null) {
            mUserNames = new ArrayList<String>();
        }
        if (mUserOldIds == null) {
            mUserOldIds = new ArrayList<String>();
        }
        // Copying element by element keeps mUserOldIds independent of later toggles in mUserIds.
        for (String id : mUserIds) {
            mUserOldIds.add(id);
        }

        findViewById(R.id.btnMid).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);

        mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
        mBtnTextRight.setVisibility(View.VISIBLE);
        mBtnTextRight.setText(R.string.submit);
        mBtnTextRight.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.listView);
        // The adapter gets the same mUsers instance that the tasks clear and refill, so
        // notifyDataSetChanged is enough to redraw.
        mAdapter = new UserAdapter(this, mUsers);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Single mode hides Submit because a tap returns the choice at once.
        if (mSingleChoose) {
            mBtnTextRight.setVisibility(View.GONE);
        } else {
            mBtnTextRight.setVisibility(View.VISIBLE);
        }

        qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
    }

    private void loadUsers() {
        // The launching name picks the data source: the patrol security label selects patrol
        // persons, and anything else, null included, selects project users. The trimmed keyword
        // goes to the task as its only parameter.
        if (getString(R.string.eba_security_and_patrol).equals(fromName)) {
            new PatrolPersonSearchTask().execute(mEtSearch.getText().toString().trim());
        } else {
            new UserSearchTask().execute(mEtSearch.getText().toString().trim());
        }
    }

    private class UserSearchTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            return queryUsers(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            showUsers(result);
        }

        protected Cursor queryUsers(String... params) {
            String keyword = params[0];

            // A user matches when projectId equals the project or holds it between commas as part
            // of a list; with project 7, a stored value of 3,7,9 matches through "%,7,%".
            String selection = "(projectId = ? OR projectId like ?)";
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(projectId));
            args.add("%," + projectId + ",%");

            // The keyword is optional; when present it adds a contains match, so "an" becomes
            // "%an%".
            if (!AppUtils.isEmpty(keyword)) {
                selection += " AND userName LIKE ?";
                args.add("%" + keyword + "%");
            }
            String[] selectionArgs = args.toArray(new String[args.size()]);

            Cursor cursor = getContentResolver().query(
                    QPIPhoneProvider.USER_URI,
                    new String[]{"userName",
                            "userId",
                            "userAccount"}, selection,
                    selectionArgs, null);
            return cursor;
        }

        protected void showUsers(Cursor cursor) {

            // removeAll on the list itself empties it in place, keeping the instance the adapter
            // holds.
            mUsers.removeAll(mUsers);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    UserInfo2 user = new UserInfo2();
                    user.setUserAccount(cursor.getString(cursor
                            .getColumnIndex("userAccount")));
                    String userId = cursor.getString(cursor
                            .getColumnIndex("userId"));
                    user.setUserId(userId);
                    String userName = cursor.getString(cursor
                            .getColumnIndex("userName"));
                    user.setUserName(userName);
                    // Rows without a userId are skipped, and the cursor must still advance before
                    // continue or the loop would not end.
                    if (userId == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    // A user counts as preselected only when both the id and the name appear in
                    // the passed lists, and such a user goes to the front; cursor rows A, B, C
                    // with B and C preselected end up as C, B, A.
                    if (shouldShowSelf) {
                        if (mUserIds.contains(userId) && mUserNames.contains(userName)) {
                            mUsers.add(0, user);
                        } else {
                            mUsers.add(user);
                        }
                    } else {
                        if (!userId.equals(mUserId)) {
                            if (mUserIds.contains(userId) && mUserNames.contains(userName)) {
                                mUsers.add(0, user);
                            } else {
                                mUsers.add(user);
                            }
                        }
                    }

                    cursor.moveToNext();
                }
                cursor.close();
            }
            // This runs even for a null cursor, so a failed query shows an empty list.
            mAdapter.notifyDataSetChanged();
        }
    }

    private class PatrolPersonSearchTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            return queryPatrolPersons(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            showPatrolPersons(result);
        }

        protected Cursor queryPatrolPersons(String... params) {
            String keyword = params[0];

            // Patrol persons are scoped to the logged-in user through myUserId, and the project
            // filter is added only when a projectId was passed. A null projection returns every
            // column, and the loop below reads the columns it needs by name.
            String selection = "myUserId = ?";
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(QPIApplication.getPreference("userId", "")));
            if (!AppUtils.isEmpty(projectId)) {
                selection += " AND projectId = ?";
                args.add(projectId);
            }

            if (!AppUtils.isEmpty(keyword)) {
                selection += " AND userName LIKE ?";
                args.add("%" + keyword + "%");
            }
            String[] selectionArgs = args.toArray(new String[args.size()]);

            Cursor cursor = getContentResolver().query(
                    QPIPhoneProvider.PATROL_PERSON_URI, null, selection,
                    selectionArgs, null);
            return cursor;
        }

        protected void showPatrolPersons(Cursor cursor) {

            mUsers.removeAll(mUsers);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    UserInfo2 user = new UserInfo2();
                    user.setUserAccount(cursor.getString(cursor
                            .getColumnIndex("userAccount")));
                    String userId = cursor.getString(cursor
                            .getColumnIndex("userId"));
                    user.setUserId(userId);
                    String userName = cursor.getString(cursor.getColumnIndex("userName"));
                    user.setUserName(userName);
                    // Same skipping and ordering rules as showUsers, except that the self check
                    // here reads the preference for each row.
                    if (userId == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    if (shouldShowSelf) {
                        if (mUserIds.contains(userId) && mUserNames.contains(userName)) {
                            mUsers.add(0, user);
                        } else {
                            mUsers.add(user);
                        }
                    } else {
                        if (!userId.equals(QPIApplication.getPreference("userId", ""))) {
                            if (mUserIds.contains(userId) && mUserNames.contains(userName)) {
                                mUsers.add(0, user);
                            } else {
                                mUsers.add(user);
                            }
                        }
                    }

                    cursor.moveToNext();
                }
                cursor.close();
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private class UserAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * Same list instance as the activity's mUsers, passed in through the constructor.
         */
        private List<UserInfo2> mUsers;

        public UserAdapter(Context mContext, List<UserInfo2> mUsers) {
            this.mContext = mContext;
            this.mUsers = mUsers;
        }

        @Override
        public int getCount() {
            return mUsers.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;
            if (convertView == null) {
                holder = new UserViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.list_right_item, null);
                holder.userName = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.isSelected = ((CheckBox) convertView
                        .findViewById(R.id.chkbox_filter_option));
                convertView.findViewById(R.id.iv_flag).setVisibility(
						View.GONE);
                convertView.setTag(holder);

            } else {
                holder = (UserViewHolder) convertView.getTag();
            }
            final UserInfo2 user = mUsers.get(position);
            // In multi mode each bind sets the checkbox from mUserIds by id alone, because a
            // recycled row would otherwise keep the previous row's state; the bind also shows
            // Submit.
            if (mSingleChoose) {
                holder.isSelected.setVisibility(View.GONE);
            } else {
                holder.isSelected.setVisibility(View.VISIBLE);
                mBtnTextRight.setVisibility(View.VISIBLE);
                String id = user.getUserId();
                if (mUserIds.contains(id)) {
                    holder.isSelected.setChecked(true);
                } else {
                    holder.isSelected.setChecked(false);
                }
            }

            holder.userName.setText(user.getUserName());

            return convertView;
        }
    }

    class UserViewHolder {
        private TextView userName;
        private CheckBox isSelected;
    }

    /**
     * Routes the title back button through onBackPressed, so unsaved selection changes still
     * prompt.
     */
    public void onBtnBackClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position,
                            long arg3) {
        UserInfo2 user = mUsers.get(position);
        if (mSingleChoose) {
            // Records the pick in the colleague history, keyed by account, with the current time
            // in milliseconds as a string, before returning personName and personId.
            qpiProjectTaskUtil.updateColleagueHistory(user.getUserAccount(), System.currentTimeMillis() + "");
            Intent intent = new Intent();
            intent.putExtra("personName", user.getUserName());
            intent.putExtra("personId", user.getUserId());
            setResult(Activity.RESULT_OK, intent);

            finish();
        } else {
            String userId = user.getUserId();
            String userName = user.getUserName();
            // The id is toggled by its presence check, and the name follows the id. remove drops
            // the first equal entry.
            if (mUserIds.contains(userId)) {
                mUserIds.remove(userId);
            } else {
                mUserIds.add(userId);
            }
            if (!mUserIds.contains(userId)) {
                mUserNames.remove(userName);
            } else
                mUserNames.add(userName);
            // Redraws so each row's checkbox reflects the toggled id.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Search reruns loadUsers with the box's current text; selections in mUserIds survive
        // because only mUsers is refilled.
        if (v == mTvSearch) {
            loadUsers();
        } else if (v == mBtnTextRight) {
            // Submit stamps the history for every selected id and returns both lists, including
            // any toggles made here.
            qpiProjectTaskUtil.markColleaguesHistory(mUserIds, System.currentTimeMillis() + "");
            Intent intent = new Intent();
            intent.putExtra("userids", mUserIds);
            intent.putExtra("usernames", mUserNames);
            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        boolean needSAlert = false;
        // Changes count as unsaved when the sizes differ or any current id is missing from the
        // starting set; starting from [a, b], a current [b, a] exits at once, while [a, c] asks
        // first.
        if (mUserIds.size() == mUserOldIds.size()) {
            for (String id : mUserIds) {
                if (!mUserOldIds.contains(id)) {
                    needSAlert = true;
                    break;
                }
            }
        } else {
            needSAlert = true;
        }
        if (!needSAlert) {
            finish();
        } else {
            // Confirming in the dialog calls finish without setting a result, so no selection is
            // returned.
            MessageDialog alertDialog = new MessageDialog(this,
                    getString(R.string.whether_quit_current_edit),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result with data from a launched screen reloads the list with the current keyword.
        if (Activity.RESULT_OK == resultCode && data != null) {
            loadUsers();
        }
    }
}
