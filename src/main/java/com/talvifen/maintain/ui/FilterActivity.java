/*
 * Shows a list of users that can be searched and filtered, and lets the user tick several of them,
 * returning the chosen ids and names. The "userids" and "usernames" extras set the starting
 * selection, and a copy of the ids is kept so that leaving can tell whether anything changed.
 * loadUsers runs a background query built from the project id, the search text and the field and
 * area filters. It refills the shared user list, placing already-selected users first. Tapping a
 * row toggles it, and submit returns both lists. The title opens HelpUserFilterActivity, whose
 * result replaces the field and area and reloads the list.
 */
package com.talvifen.maintain.ui;

import android.content.ContentResolver;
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

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView mListView;

	private BaseAdapter mAdapter;

	private TextView mTvTitle;

	private Button mBtnTextRight;

	private ArrayList<UserInfo2> mUsers;

	private ArrayList<String> mUserIds;

	private ArrayList<String> mUserOldIds;

	private ArrayList<String> mUserNames;

	private String projectId;

	/**
	 * Stays true unless the extra is present and false. When false, the user whose id equals the
	 * stored "userId" preference is left out of the list.
	 */
	private boolean shouldShowSelf = true;

	/**
	 * Both start as the localized "all" strings, which queryUsers treats as no filter.
	 */
	private String mField, mArea;

	private LinearLayout mSearchLayout;

	private TextView mTvSearch;

	private EditText mEtSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.filter));
			mTvTitle.setOnClickListener(this);
		}

		Intent intent = getIntent();
		mField = getString(R.string.all_field);
		mArea = getString(R.string.all_area);

		mSearchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		mSearchLayout.setVisibility(View.VISIBLE);
		mTvSearch = (TextView) findViewById(R.id.tvSearch);
		mTvSearch.setOnClickListener(this);
		mEtSearch = (EditText) findViewById(R.id.etSearch);

		ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
		titleImage.setVisibility(View.VISIBLE);

		mUsers = new ArrayList<UserInfo2>();
		mUserIds = intent.getStringArrayListExtra("userids");
		projectId = intent.getStringExtra("projectId");
		if (intent.hasExtra("shouldShowSelf") && !intent.getBooleanExtra("shouldShowSelf", true)) {
			shouldShowSelf = false;
		}
		mUserNames = intent.getStringArrayListExtra("usernames");
		if (mUserIds == null) {
			mUserIds = new ArrayList<String>();
		}
		if (mUserNames == null) {
			mUserNames = new ArrayList<String>();
		}
		// The old ids are copied one by one, so later toggles on mUserIds do not change this
		// snapshot that onBackPressed compares against.
		if (mUserOldIds == null) {
			mUserOldIds = new ArrayList<String>();
		}
		for (String str : mUserIds) {
			mUserOldIds.add(str);
		}

		View btnLeft = findViewById(R.id.btnMid);
		btnLeft.setVisibility(View.GONE);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new UserAdapter(this, mUsers);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		loadUsers();
	}

	private void loadUsers() {
		UserLoader userLoader = new UserLoader();
		// The trimmed search text becomes params[0] in queryUsers. An empty box adds no name
		// condition.
		userLoader.execute(mEtSearch.getText().toString().trim());
	}

	public void onBtnBackClicked(View v) {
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

	private class UserLoader extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {
			return queryUsers(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			fillUsers(cursor);
		}

		protected Cursor queryUsers(String... params) {

			// Starting from "1 = 1" lets every optional condition below be appended with a plain
			// AND.
			String selection = "1 = 1 ";
			List<String> selectionArgs = new ArrayList<String>();
			String name = params[0];
			if (!AppUtils.isEmpty(projectId)) {
				selection += " AND (qpi_user.projectId = ? OR qpi_user.projectId LIKE ?)";
				selectionArgs.add(projectId);
				// A user's projectId may be a single id or a comma-separated list. For projectId
				// "7", the value "7" matches the first argument and ",3,7,9," matches "%,7,%".
				selectionArgs.add("%," + projectId + ",%");
			}

			if(!AppUtils.isEmpty(name)){
				selection += " AND qpi_user.userName like ?";
				// The name is wrapped in % signs, so a search for "an" matches any name that
				// contains "an".
				selectionArgs.add("%" + name + "%");
			}

			// A field matches if it equals any of the three specialty columns, so the same value
			// is bound three times.
			if (!AppUtils.isEmpty(mField) && !getString(R.string.all_field).equals(mField)) {
				selection += " AND (qpi_user.specialtyOne = ? or qpi_user.specialtyTwo = ? or qpi_user.specialtyThree = ?)";
				selectionArgs.add(mField);
				selectionArgs.add(mField);
				selectionArgs.add(mField);
			}

			if (!AppUtils.isEmpty(mArea) && !getString(R.string.all_area).equals(mArea)) {
				selection += " AND qpi_user.team = ?";
				selectionArgs.add(mArea);
			}
			System.out.println("selection11111111 = " + selection);
			ContentResolver cr = getContentResolver();
			// The arguments are added in the same order as the ? marks: two for project, one for
			// name, three for field, one for area. Adding a condition out of order would bind
			// values to the wrong columns.
			Cursor cursor = cr.query(QPIPhoneProvider.USER_DISTINCT_URI, new String[] { "userAccount", "userId", "userName" }, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);
			return cursor;
		}

		protected void fillUsers(Cursor cursor) {
			super.onPostExecute(cursor);

			// Empties the list that the adapter shares, so each reload replaces the earlier
			// results instead of adding to them.
			mUsers.removeAll(mUsers);

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					UserInfo2 user = new UserInfo2();
					user.setUserAccount(cursor.getString(cursor.getColumnIndex("userAccount")));
					String userId = cursor.getString(cursor.getColumnIndex("userId"));
					user.setUserId(userId);
					String userName = cursor.getString(cursor.getColumnIndex("userName"));
					user.setUserName(userName);
					if (userId != null) {
						if (shouldShowSelf || !userId.equals(QPIApplication.getPreference("userId", ""))) {
							// Already selected users are listed first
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

	class UserViewHolder {
		private TextView userName;
		private CheckBox isSelected;
	}

	private class UserAdapter extends BaseAdapter {

		private List<UserInfo2> mUsers;

		private Context mContext;

		public UserAdapter(Context context, List<UserInfo2> userlist) {
			mUsers = userlist;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mUsers.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the user. onItemClick therefore reads mUsers directly
			// instead of calling getItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			UserViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new UserViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_right_item, null);
				viewHolder.userName = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.isSelected = (CheckBox) convertView.findViewById(R.id.chkbox_filter_option);
				convertView.findViewById(R.id.iv_flag).setVisibility(View.GONE);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (UserViewHolder) convertView.getTag();
			}
			UserInfo2 user = mUsers.get(position);
			String userId = user.getUserId();
			// The check state is set again on every bind from mUserIds, so a recycled row never
			// keeps the tick of the user it showed before.
			if (mUserIds.contains(userId)) {
				viewHolder.isSelected.setChecked(true);
			} else {
				viewHolder.isSelected.setChecked(false);
			}
			viewHolder.userName.setText(user.getUserName());
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the activity's mUsers, which is the same list object the adapter
		// displays.
		UserInfo2 user = mUsers.get(position);
		String userId = user.getUserId();
		String userName = user.getUserName();
		// The id is toggled by value and the name follows the id, so two users of the same name
		// each add their own name.
		if (mUserIds.contains(userId)) {
			mUserIds.remove(userId);
		} else {
			mUserIds.add(userId);
		}
		if (!mUserIds.contains(userId)) {
			// remove(Object) drops only the first matching name.
			mUserNames.remove(userName);
		} else {
			mUserNames.add(userName);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v == mTvSearch) {
			loadUsers();
		} else if (v == mTvTitle) {
			Intent intent = new Intent(FilterActivity.this, HelpUserFilterActivity.class);
			// The field and area extras are keyed by the localized "all" strings, and
			// onActivityResult reads them back under the same keys.
			intent.putExtra(getString(R.string.all_field), mField);
			intent.putExtra(getString(R.string.all_area), mArea);
			startActivityForResult(intent, 1);
		} else if (v == mBtnTextRight) {
			Intent intent = new Intent();
			// The full selection lists are returned, including users picked earlier who are not in
			// the current filtered list.
			intent.putExtra("userids", mUserIds);
			intent.putExtra("usernames", mUserNames);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		boolean flag = true;
		// No change is assumed only when the sizes match and every current id is in the snapshot.
		// For example, old [a,b] and new [b,a] finish at once, while new [a,c] asks for
		// confirmation first.
		if (mUserIds.size() == mUserOldIds.size()) {
			for (int i = 0; i < mUserIds.size(); i++) {
				// oldList中记录的是旧的id集合
				ArrayList<String> oldList = mUserOldIds;
				String userId = mUserIds.get(i);
				if (oldList.contains(userId)) {
					continue;
				} else {
					flag = false;
					break;
				}
			}
		} else {
			flag = false;
		}
		if (!flag) {
			// Only the dialog's confirm listener finishes the activity. If the user does not
			// confirm, the edit stays on screen.
			new MessageDialog(this, getString(R.string.whether_quit_current_edit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			}).show();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result with data replaces both filters. The reload still uses the current search
		// box text.
		if (RESULT_OK == resultCode && null != data) {
			mField = data.getStringExtra(getString(R.string.all_field));
			mArea = data.getStringExtra(getString(R.string.all_area));
			loadUsers();
		}
	}
}
