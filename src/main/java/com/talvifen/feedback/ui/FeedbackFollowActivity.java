/*
 * Shows two categories in a left-hand list and, in a second list, the feedback users found for the
 * selected category; choosing a user returns it to the caller and closes the screen. onCreate
 * reads the intent extras, then initViews builds both lists and starts LoadUsersTask. That task
 * queries the users provider on a background thread, filtered by the selected category and
 * project, and refills the shared mUsers list on the UI thread. Category clicks change
 * mSelectedPosition and reload the users; a user click puts that FeedbackUser in a RESULT_OK
 * result intent.
 */
package com.talvifen.feedback.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.feedback.model.FeedbackUser;
import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

public class FeedbackFollowActivity extends BaseFlingActivity implements OnItemClickListener{
 // 派单
	private TextView mTvTitle;
	/**
	 * Holds string resource ids, not list positions: it always has two entries, set by
	 * initPositions, and LoadUsersTask compares them to pick its query filter.
	 */
	private int[] mPositions;
	/**
	 * Index into mPositions of the highlighted category, read by both ProjectAdapter and
	 * LoadUsersTask.
	 */
	private int mSelectedPosition = 0;
	private ListView mProjectListView;
	private BaseAdapter mProjectAdapter;
	
	private ListView mFollowListView;
	private BaseAdapter mFollowAdapter;
	/**
	 * The same list instance is handed to UserAdapter, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private ArrayList<FeedbackUser> mUsers; // 列表内容

	private TextView mTvPerson;

	private String mProjectId;
	private String mmFollowId;
	private String mmFollowName;

	private int mFollowType = 0;// 0：派单


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_follow);
		Intent intent = getIntent();
		mmFollowId = intent.getStringExtra("followId");
		mmFollowName = intent.getStringExtra("followName");
		mProjectId = intent.getStringExtra("projectId");
		// Defaults to 0, which makes the second category the dispatch center.
		mFollowType = intent.getIntExtra("followType", 0);
		initViews();
	}

	private void initViews() {
		mTvTitle = ((TextView) findViewById(R.id.tvTitle));
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.qpi_person_distribution));
		}
		mUsers = new ArrayList<FeedbackUser>();
		// Must run before the adapters are created, since ProjectAdapter.getCount reads
		// mPositions.length.
		initPositions();
		mSelectedPosition = 0;
		((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);
		mFollowListView = (ListView) findViewById(R.id.followList);
		mFollowAdapter = new UserAdapter(this,mUsers);
		mFollowListView.setAdapter(mFollowAdapter);
		mFollowListView.setOnItemClickListener(this);
		mProjectListView = (ListView) findViewById(R.id.projectList);
		mProjectAdapter = new ProjectAdapter();
		mProjectListView.setAdapter(mProjectAdapter);
		mProjectListView.setOnItemClickListener(this);
		
		mTvPerson = (TextView) findViewById(R.id.tvPerson);
		mTvPerson.setText(mmFollowName);
		loadUsers();
	}

	private void initPositions() {
		mPositions = new int[2];
		mPositions[0] = R.string.project_interface;
		// followType 0 gives [project_interface, dispatch_center]; any other value gives
		// [project_interface, project_people].
		if (mFollowType == 0) {
			mPositions[1] = R.string.dispatch_center;
		} else {
			mPositions[1] = R.string.project_people;
		}
	}

	private void loadUsers() {
		new LoadUsersTask().execute();
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class ProjectAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		@Override
		public int getCount() {
			return mPositions.length;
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
			TextView tv;
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(R.layout.qpi_person_project_list_list_item, null);
				tv = ((TextView) convertView.findViewById(R.id.tv));
			} else {
				// The tag set on the row below holds its TextView, so recycled rows skip
				// findViewById.
				tv = (TextView) convertView.getTag();
			}
			int resId = mPositions[position];
			tv.setText(resId);
			tv.setTag(resId);
			convertView.setTag(tv);
			// Non-selected rows are reset explicitly because a recycled row may still carry the
			// highlight.
			if (mSelectedPosition == position) {
				convertView.setBackgroundResource(R.color.project_list_view_selected_bg_color);
			} else {
				convertView.setBackgroundResource(R.drawable.qpi_person_project_text_item_bg);
			}
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mProjectListView) {
			// Clicking the category that is already selected does nothing, avoiding a repeated
			// query.
			if (position != mSelectedPosition) {
				mSelectedPosition = position;
				mProjectAdapter.notifyDataSetChanged();
				loadUsers();
			}
		} else if (parent == mFollowListView) {
			// The position indexes mUsers directly, matching the order UserAdapter draws rows in.
			FeedbackUser user = mUsers.get(position);
			Intent intent = new Intent(this, MakeOrderActivity.class);
			intent.putExtra("user", user);
			setResult(RESULT_OK,intent);
			finish();
		}

	}

	private class UserAdapter extends BaseAdapter {

		private List<FeedbackUser> users;
		private Context mContext;

		public UserAdapter(Context context, List<FeedbackUser> users) {
			this.mContext = context;
			this.users = users;
		}

		@Override
		public int getCount() {
			return users.size();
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
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.follow_item, null);
				viewHolder.userName = (TextView) convertView.findViewById(R.id.tvContent);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			FeedbackUser user = users.get(position);
			viewHolder.userName.setText(user.getUserName());
			return convertView;
		}
	}

	private static class ViewHolder {
		public TextView userName;
	}

	private class LoadUsersTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			// For the dispatch center category neither branch below runs, so the query gets an
			// empty selection and no arguments.
			String selection = "";
			String[] selectionArgs = null;
			String order = null;
			if (mPositions[mSelectedPosition] == R.string.project_interface) {
				// 这里要查询出项目接口人的userId
				if (!AppUtils.isEmpty(mProjectId)) {
					selection = "projectId = ? ";
					selectionArgs = new String[] { mProjectId };
				}
				// With projectId "p1" the selection becomes "projectId = ?  AND userType = 1 ";
				// with no projectId it is just "userType = 1 ".
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += "userType = 1 ";
			} else if (mPositions[mSelectedPosition] == R.string.project_people) {
				// 这里要查询出项目人员
				if (!AppUtils.isEmpty(mProjectId)) {
					selection = "projectId like ? ";
					// Treats the projectId column as a comma-delimited list: for mProjectId "12"
					// the pattern "%,12,%" matches ",5,12,30," but not ",112,".
					selectionArgs = new String[] { "%," + mProjectId + ",%" };
				}
			}
			// Runs off the UI thread; the null projection requests all columns, which are then
			// read by name in onPostExecute.
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.FEEDBACK_USERS_URI, null, selection, selectionArgs, order);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			// Empties the shared list before refilling so results from the previous category do
			// not remain.
			mUsers.removeAll(mUsers);
			if (cursor != null) {
				// For an empty cursor, isAfterLast is already true after moveToFirst, so no users
				// are added.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					FeedbackUser person = new FeedbackUser();
					person.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
					person.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
					mUsers.add(person);
				}
				// The cursor is closed here because it is only read in this method once the
				// background step returns it.
				cursor.close();
			}
			// Runs even when the cursor is null, so the user list then shows as empty.
			mFollowAdapter.notifyDataSetChanged();
		}
	}
}
