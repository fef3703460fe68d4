/*
 * Shows the current user's recent contacts so one can be picked quickly, and returns the chosen
 * UserInfo2 to the caller under "user". LoadPersonsTask queries the recent-user provider, newest
 * first and optionally for one project, and fills persons, which PersonAdapter renders. Tapping a
 * row reads the user from that row's tag and returns it. The more-persons row opens
 * FollowActivity, whose pick is returned the same way. Each row's delete icon removes that contact
 * from the list and, through MaintainTaskRecordManager, from storage.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 快速查找接收人
 * 
 */
@SuppressLint("NewApi")
public class MaintainPersonQuickSearchActivity extends BaseFlingActivity implements
		View.OnClickListener {
	/**
	 * Request code for FollowActivity; onActivityResult handles only this code.
	 */
	private static final int REQUEST_QPI_PERSON_ACTIVITY = 281;

	private Context mContext;

	private ArrayList<UserInfo2> persons = null;

	private BaseAdapter personAdapter = null;

	private ListView lvPerson = null;

	private MaintainTaskRecordManager qpiProjectTaskUtil = null;

	private String mProjectId = null;

	/**
	 * Set either from a tapped row or from FollowActivity's result, then sent back by
	 * returnSelectedUser.
	 */
	private UserInfo2 mSelectedUser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_quick_search);

		qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
		mContext = MaintainPersonQuickSearchActivity.this;

		Intent intent = getIntent();
		if (intent != null) {
			mProjectId = intent.getStringExtra("projectId");
		}

		initViews();
		// The thread-pool executor lets this query run in parallel instead of queueing behind
		// other AsyncTasks on the default serial executor.
		new LoadPersonsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initViews() {

		findViewById(R.id.btnRight).setVisibility(View.GONE);
		findViewById(R.id.rlMorePersonLayout)
				.setOnClickListener(MaintainPersonQuickSearchActivity.this);

		lvPerson = (ListView) findViewById(R.id.personList);
		persons = new ArrayList<UserInfo2>();
		personAdapter = new PersonAdapter();
		lvPerson.setAdapter(personAdapter);
		lvPerson.setOnItemClickListener(onItemClickListener);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onUserSelected(view, position, id);
		}

		private void onUserSelected(View view, int position, long id) {
			PersonAdapter.ViewHolder holder = (PersonAdapter.ViewHolder) view.getTag();
			// getView stores each row's UserInfo2 as the tag of its name view, so this recovers
			// exactly the user shown in the tapped row.
			UserInfo2 user = (UserInfo2) holder.nameText.getTag();
			mSelectedUser = user;
			returnSelectedUser();
		}

	};

	private void returnSelectedUser() {
		Intent intent = new Intent();
		intent.putExtra("user", mSelectedUser);
		MaintainPersonQuickSearchActivity.this.setResult(RESULT_OK, intent);
		MaintainPersonQuickSearchActivity.this.finish();
	}

	private class LoadPersonsTask extends AsyncTask<Void, Void, Cursor> {

		/**
		 * User ids already added during this load, used to keep one entry per user.
		 */
		private ArrayList<String> personList;

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryRecentPersons(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showPersons(result);
		}

		protected Cursor queryRecentPersons(Void... params) {
			// Created on the background thread before showPersons runs on the UI thread, so each
			// load starts with an empty id set.
			personList = new ArrayList<String>();
			String currUserId = QPIApplication.sharedPreferences.getString(
					"userId", "");
			// Always limited to the signed-in user id from shared preferences (empty if unset).
			// With a project id, the condition adds qpi_user_recent.projectId and the argument
			// array grows to two entries.
			String where = "currUserId=?";
			String[] whereArgs = new String[] { currUserId };
			if (!AppUtils.isEmpty(mProjectId)) {
				where = where + " AND qpi_user_recent.projectId=?";
				whereArgs = new String[] { currUserId, mProjectId };
			}
			Cursor cursor = mContext.getContentResolver().query(
					QPIPhoneProvider.USER_RECENT_URI, null, where, whereArgs,
					"historyTime DESC");
			return cursor;

		}

		protected void showPersons(Cursor cursor) {
			// A null or closed cursor leaves both the list and the adapter untouched.
			if (cursor == null || cursor.isClosed()) {
				return;
			} else {
				persons.clear();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					UserInfo2 user = new UserInfo2();
					user.setUserId(cursor.getString(cursor
							.getColumnIndex("userId")));
					user.setUserName(cursor.getString(cursor
							.getColumnIndex("userName")));
					user.setUserType(cursor.getString(cursor
							.getColumnIndex("userType")));
					user.setUserAccount(cursor.getString(cursor
							.getColumnIndex("userAccount")));
					user.setHistoryTime(cursor.getString(cursor
							.getColumnIndex("historyTime")));
					// Rows arrive newest first, so the first row for each user id wins; for
					// example, ids A, B, A give entries A then B, with A keeping its newest time.
					if (!personList.contains(user.getUserId())) {
						personList.add(user.getUserId());
						persons.add(user);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			personAdapter.notifyDataSetChanged();
		}
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rlMorePersonLayout) {
			// Reuses the intent that started this activity, retargeted to FollowActivity, so all
			// of its extras are passed along.
			Intent intent = getIntent();
			intent.setClass(MaintainPersonQuickSearchActivity.this,
					FollowActivity.class);
			// Writes followType back explicitly, defaulting to 0 when the caller set none.
			intent.putExtra("followType",
					intent.getIntExtra("followType", 0));
			startActivityForResult(intent, REQUEST_QPI_PERSON_ACTIVITY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whenever a result intent comes back for that request, the user it carries is returned to
		// the caller.
		if (REQUEST_QPI_PERSON_ACTIVITY == requestCode && data != null) {
			mSelectedUser = new UserInfo2();
			mSelectedUser = (UserInfo2) data.getSerializableExtra("user");
			returnSelectedUser();
		}
	}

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			final UserInfo2 user = persons.get(position);
			if (convertView == null) {
				convertView = View.inflate(
						MaintainPersonQuickSearchActivity.this.getBaseContext(),
						R.layout.qpi_person_list_item2, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.deleteImage = (ImageView) convertView.findViewById(R.id.iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.deleteImage.setVisibility(View.VISIBLE);
			String userName = user.getUserName();
			holder.nameText.setText(userName);
			holder.nameText.setTag(user);
			// historyTime is parsed as epoch milliseconds and shown as month, day, hour and minute
			// using the Chinese locale.
			String timeText = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(new Date(Long.parseLong(user.getHistoryTime())));
			holder.tvTime.setText(timeText);
			holder.tvTime.setVisibility(View.VISIBLE);
			// 删除最近联系人
			holder.deleteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the row from the shown list and the stored recent entry for this
					// user and project, then redraws the list.
					persons.remove(position);
					qpiProjectTaskUtil.deleteRecentUser(user.getUserId(),
							mProjectId);
					notifyDataSetChanged();
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView nameText;
			ImageView deleteImage;
			TextView tvTime;
		}
	}
}
