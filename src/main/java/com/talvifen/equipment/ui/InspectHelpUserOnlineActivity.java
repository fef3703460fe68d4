/*
 * Shows a filterable list of a project's users, downloaded in the background, and returns the
 * picked user or users to the calling screen. onCreate reads the extras, then showLoading wires
 * the views and creates the lists, then loadUsers starts LoadUsersTask, whose result fills both
 * user lists. mUsers is the list the adapter draws, and mAllUsers keeps the full download for
 * searching. In single-choice mode a tap returns one user right away; otherwise taps toggle
 * entries in mUserIds and mUserNames, which the submit button returns together.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.talvifen.util.JsonUtils;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.ui.customviews.MessageDialog;
import com.selnedor.util.NoticeLogger;
import com.selnedor.ui.PNBaseActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InspectHelpUserOnlineActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView mTvTitle;
	private ListView mListView;
	private Button mBtnTextRight;

	private EditText mEtSearch;
	private TextView mTvSearch;
	private BaseAdapter mAdapter;
	/**
	 * The rows currently shown; the adapter holds this same list object, so it is only cleared and
	 * refilled, never reassigned.
	 */
	private List<UserInfo2> mUsers;
	/**
	 * Every user from the last successful download; a search filters from here into mUsers.
	 */
	private List<UserInfo2> mAllUsers;
	private boolean mSingleChoose = false;
	private ArrayList<String> mUserIds;// 选择的用户的ids
	private ArrayList<String> mUserNames;// 选择的用户的names
	private LinearLayout mSearchLayout;

	private String mProjectId;
	private String fromName = null;
	private String taskId = null;
	/**
	 * Filled in showLoading with a copy of mUserIds so onBackPressed can tell whether the
	 * selection changed.
	 */
	private ArrayList<String> mUserOldIds;// 打开activity的时候，mUserIds中的内容

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		if (intent != null) {
			mProjectId = intent.getStringExtra("mProjectId");
			// When the extra is missing the screen runs in single-choice mode, overriding the
			// field's false default.
			mSingleChoose = intent.getBooleanExtra("mSingleChoose", true);
			fromName = intent.getStringExtra("name");
			taskId = intent.getStringExtra("taskId");
		}
		// showLoading must run first: loadUsers reads mEtSearch, which is only looked up there.
		showLoading();
		loadUsers();
	}

	private void showLoading() {

		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.filter));
		}
		mSearchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		mSearchLayout.setVisibility(View.VISIBLE);
		mTvSearch = (TextView) findViewById(R.id.tvSearch);
		mTvSearch.setOnClickListener(this);
		mEtSearch = (EditText) findViewById(R.id.etSearch);
		ImageView topDivider = (ImageView) findViewById(R.id.titleImage);
		topDivider.setVisibility(View.VISIBLE);

		mUsers = new ArrayList<UserInfo2>();
		mAllUsers = new ArrayList<UserInfo2>();

		if (mUserIds == null) {
			mUserIds = new ArrayList<String>();
		}
		if (mUserNames == null) {
			mUserNames = new ArrayList<String>();
		}
		if (mUserOldIds == null) {
			mUserOldIds = new ArrayList<String>();
		}
		// At this point mUserIds holds whatever it had before showLoading ran, and that is copied
		// as the starting selection.
		for (String tmp : mUserIds) {
			mUserOldIds.add(tmp);
		}

		View leftBtn = findViewById(R.id.btnMid);
		leftBtn.setVisibility(View.GONE);
		Button rightBtn = (Button) findViewById(R.id.btnRight);
		rightBtn.setVisibility(View.GONE);
		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.listView);

		// The adapter gets the mUsers reference itself, so notifyDataSetChanged after refilling
		// mUsers is enough to redraw.
		mAdapter = new UserAdapter(this, mUsers);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Single choice finishes on the first tap, so the submit button is hidden.
		if (mSingleChoose) {
			mBtnTextRight.setVisibility(View.GONE);
		} else {
			mBtnTextRight.setVisibility(View.VISIBLE);
		}
	}

	private ProgressDialog mDialog;

	private void loadUsers() {
		mDialog = new ProgressDialog(this);
		mDialog.setTitle("请稍等");
		mDialog.setMessage("正在下载...");
		mDialog.show();

		// The trimmed search text is handed to the task as its parameter.
		new LoadUsersTask().execute(mEtSearch.getText().toString().trim());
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the filtered mUsers, not mAllUsers, so a tap after a search maps to the
		// visible row.
		UserInfo2 user = mUsers.get(position);
		if (mSingleChoose) {
			Intent intent = new Intent();
			intent.putExtra("personName", user.getUserName());
			intent.putExtra("personId", user.getUserId());
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			String userId = user.getUserId();
			String userName = user.getUserName();
			// Toggle: if id 7 is not selected it is added; tapping the same row again removes it.
			if (mUserIds.contains(userId)) {
				mUserIds.remove(userId);
			} else {
				mUserIds.add(userId);
			}
			// The name follows the id, so users sharing a name keep both lists aligned.
			if (!mUserIds.contains(userId)) {
				mUserNames.remove(userName);
			} else {
				mUserNames.add(userName);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mTvSearch) {
			String keyWord = mEtSearch.getText().toString().trim();
			List<UserInfo2> newSearchUsers = new ArrayList<UserInfo2>();
			// A blank keyword restores the full list; otherwise names are kept when they contain
			// the keyword.
			if (AppUtils.isEmpty(keyWord)) {
				newSearchUsers = mAllUsers;
			} else {
				UserInfo2 user;
				for (int i = 0; i < mAllUsers.size(); i++) {
					user = mAllUsers.get(i);
					// String.contains is case-sensitive, so keyword "an" matches "Dan" but not
					// "Anna", and users with no name never match.
					if (user.getUserName() != null
							&& user.getUserName().contains(keyWord)) {
						newSearchUsers.add(user);
					}
				}
			}
			// Refilled in place rather than replaced, since the adapter draws from this same list
			// object.
			mUsers.clear();
			mUsers.addAll(newSearchUsers);
			mAdapter.notifyDataSetChanged();
		} else if (v == mBtnTextRight) {
			Intent intent = new Intent();
			// Both lists are returned side by side, in the order the users were picked.
			intent.putExtra("userids", mUserIds);
			intent.putExtra("usernames", mUserNames);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		boolean isChanged = false;//有没有改变过
		// Lists of different sizes count as a change and raise the confirm dialog before leaving.
		if (mUserIds.size() == mUserOldIds.size()) {
			for (int i = 0; i < mUserIds.size() && mUserOldIds.contains(mUserIds.get(i)); i++) {
			}
		} else {
			isChanged = true;
		}

		if (!isChanged) {
			finish();
		} else {
			new MessageDialog(this, getString(R.string.whether_quit_current_edit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			}).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful result that carries data triggers a fresh download of the user list.
		if (Activity.RESULT_OK == resultCode) {
			if (data != null) {
				loadUsers();
			}
		}
	}

	class ViewHolder {

		private TextView userName;
		private CheckBox isSelected;
	}

	/**
	 * Draws one row per user in the shared list, with a checkbox whose state comes from mUserIds.
	 */
	private class UserAdapter extends BaseAdapter {

		private Context mContext;
		private List<UserInfo2> mUsers;

		public UserAdapter(Context context, List<UserInfo2> users) {
			mContext = context;
			mUsers = users;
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
			ViewHolder holder = null;
			// Rows are recycled: a new view is inflated only when none is offered, and its views
			// are kept in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.list_right_item, null);
				holder.userName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.isSelected = (CheckBox) convertView
						.findViewById(R.id.chkbox_filter_option);
				convertView.findViewById(R.id.iv_flag).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UserInfo2 user = mUsers.get(position);
			// The checkbox is hidden in single-choice mode; otherwise it is re-set on every bind
			// so a recycled row doesn't keep another user's check.
			if (mSingleChoose) {
				holder.isSelected.setVisibility(View.GONE);
			} else {
				holder.isSelected.setVisibility(View.VISIBLE);
				mBtnTextRight.setVisibility(View.VISIBLE);
				String userId = user.getUserId();
				if (mUserIds.contains(userId)) {
					holder.isSelected.setChecked(true);
				} else {
					holder.isSelected.setChecked(false);
				}
			}
			holder.userName.setText(user.getUserName());
			return convertView;
		}
	}

	private class LoadUsersTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return fetchUsers(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showUsers(result);
		}

		protected String fetchUsers(String... params) {
			try {
				// The user list is requested by mProjectId alone.
				String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getUserByProjectTI.do?projectId=" + mProjectId;
				XmlParseTool parseTool = new XmlParseTool();
				NoticeLogger.info("load users url:" + url);
				InputStream input = parseTool.openUrlStream(url, false);
				if (input != null) {
					byte[] data = JsonUtils.readStreamToBytes(input);
					// The whole body is read into memory and decoded as UTF-8 text.
					String content = new String(data, "UTF-8");
					return content;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An exception or a non-200 answer (no stream) is an error, not an empty list.
			return null;
		}

		protected void showUsers(String result) {
			super.onPostExecute(result);
			// On failure the dialog is closed and a toast shown, and both lists keep their
			// previous contents.
			if (result == null) {
				mDialog.dismiss();
				Toast.makeText(InspectHelpUserOnlineActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			NoticeLogger.info("result:" + result.toString());
			List<UserInfo2> allUsers = JsonUtils.parseUserList(result);
			// Both lists get the parsed users, so any earlier search filter is dropped after a
			// reload.
			mAllUsers.clear();
			mAllUsers.addAll(allUsers);
			mUsers.clear();
			mUsers.addAll(allUsers);
			mDialog.dismiss();

			mAdapter.notifyDataSetChanged();
		}
	}

}
