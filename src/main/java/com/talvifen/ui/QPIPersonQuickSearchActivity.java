/*
 * Shows the colleagues recently contacted for a project and lets the user pick one, or open the
 * full person picker instead. onCreate reads a project id, or a ProjectInfo to fall back on, from
 * the intent, builds the list, then starts LoadPersonsTask. That task queries the colleague
 * provider off the main thread, and its onPostExecute fills the shared persons list and refreshes
 * the adapter. Tapping a row, or getting a person back from QPIPersonActivity, sets qpiPerson, and
 * returnResult hands it to the caller with RESULT_OK. Tapping a row's icon removes that row and
 * calls resetColleagueHistory with the person's account.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.UserInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.task.MaintainTaskRecordManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class QPIPersonQuickSearchActivity extends BaseFlingActivity implements
		OnClickListener {

	/* 常量 CONSTANTS */

	private final static int REQUEST_QPI_PERSON_ACTIVITY = 281;

	/* 实例 INSTANCES */

	private Context mContext;
	// 最近联系人
	private ArrayList<UserInfo> persons = null;
	// 最近联系人适配器
	private BaseAdapter personAdapter = null;
	// 最近联系人列表
	private ListView lvPerson = null;

	private MaintainTaskRecordManager qpiProjectTaskUtil = null;

	/* 数据 DATA */

	private String projectId = null;
	/**
	 * Used only when projectId is empty, to fill projectId from its own project id.
	 */
	private ProjectInfo project = null;
	/**
	 * The chosen person, sent back to the caller by returnResult.
	 */
	private UserInfo qpiPerson = null;

	/* Over Rided Method */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_quick_search);
		qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
		mContext = this;
		Intent intent = getIntent();
		if (intent != null) {
			projectId = intent
					.getStringExtra("QPI_PROJECT_ID_EXTRA");
			project = (ProjectInfo) intent
					.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
		}
		initViews();
		// initViews must run first, because fillPersons writes into persons and personAdapter. The
		// thread pool executor lets this query run beside other AsyncTasks instead of queuing
		// behind them.
		new LoadPersonsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[0]);
	}

	/* Private Method */

	// 初始化
	private void initViews() {
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		findViewById(R.id.rlMorePersonLayout).setOnClickListener(this);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.common_person);
		lvPerson = (ListView) findViewById(R.id.personList);

		// Created before the adapter is attached, since getCount reads persons.size().
		persons = new ArrayList<UserInfo>();
		personAdapter = new PersonAdapter();
		lvPerson.setAdapter(personAdapter);
		lvPerson.setOnItemClickListener(onItemClickListener);
	}

	private class PersonAdapter extends BaseAdapter {

		class ViewHolder {
			TextView nameText;
			TextView tvTime;
			ImageView deleteImage;
		}

		@Override
		public int getCount() {
			return persons.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the UserInfo, so handleItemClick reads the user from the
			// row's tag instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final UserInfo user = persons.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getBaseContext(),
						R.layout.qpi_person_list_item2, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.deleteImage = (ImageView) convertView
						.findViewById(R.id.iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.deleteImage.setVisibility(View.VISIBLE);

			String userName = user.getUserName();
			holder.nameText.setText(userName);
			holder.nameText.setTag(user);

			SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
			// historyTime holds epoch milliseconds as a string, and Long.parseLong throws on any
			// non-numeric value. The query already leaves out rows where it is null or 0.
			String dstr = sdf.format(new Date(Long.parseLong(user
					.getHistoryTime())));
			holder.tvTime.setText(dstr);
			holder.tvTime.setVisibility(View.VISIBLE);

			// A new listener is made on each bind, capturing this binding's position and user.
			// After a removal, notifyDataSetChanged rebinds the rows, so recycled views get the
			// shifted positions.
			holder.deleteImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					persons.remove(position);
					qpiProjectTaskUtil
							.resetColleagueHistory(user.getUserAccount());
					notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	// 载入人员的
	private class LoadPersonsTask extends AsyncTask<Void, Void, Cursor> {

		/**
		 * Colleague user ids already added, used to keep one row per colleague.
		 */
		private ArrayList<String> personList;

		@Override
		protected Cursor doInBackground(Void... params) {
			personList = new ArrayList<String>();
			SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
			String userAccount = sharedPreferences.getString(
					"userAccount", null);
			String userId = sharedPreferences.getString(
					"userId", null);
			// 转义单引号，避免拼接到查询条件中时破坏语句
			if (userId != null) {
				// Doubling each single quote keeps it inside the SQL string literal it is
				// concatenated into.
				userId = userId.replace("'", "''");
			}
			String selection = "userId='" + userId + "' ";
			selection += " AND historyTime IS NOT NULL AND historyTime != 0";
			// Same fallback as in onClick: a ProjectInfo from the intent supplies the id when no
			// id extra was given.
			if (AppUtils.isEmpty(projectId) && project != null) {
				projectId = project.getProjectId();
			}
			if (!AppUtils.isEmpty(projectId)) {
				selection += " AND projectId='"
						+ projectId.replace("'", "''") + "'";
			}

			// Rows come newest first, so when fillPersons keeps the first row for each colleague,
			// that row is the most recent.
			Cursor cursor = mContext.getContentResolver().query(
					QPIPhoneProvider.COLLEAGUE_URI,
					null,
					selection,
					null,
					"historyTime DESC");
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			fillPersons(cursor);
		}

		protected void fillPersons(Cursor cursor) {
			// With a null cursor the old list stays and the adapter is not refreshed.
			if (cursor != null && !cursor.isClosed()) {
				persons.clear();
				// On an empty cursor isAfterLast is true at once, so the list ends up cleared and
				// empty.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					UserInfo personInfo = new UserInfo();
					personInfo.setUserid(cursor.getString(cursor
							.getColumnIndex("colleagueUserId")));
					personInfo.setUserName(cursor.getString(cursor
							.getColumnIndex("userName")));
					personInfo
							.setUserAccount(cursor.getString(cursor
									.getColumnIndex("userAccount")));
					personInfo.setHistoryTime(cursor.getString(cursor
							.getColumnIndex("historyTime")));
					personInfo.setProjectId(cursor.getString(cursor
							.getColumnIndex("projectId")));
					personInfo.setProjectName(cursor.getString(cursor
							.getColumnIndex("projectName")));
					// Example: rows A (newest), B, A (older) produce A then B; the older A is
					// dropped.
					if (!personList.contains(personInfo.getUserid())) {
						personList.add(personInfo.getUserid());
						persons.add(personInfo);
					}
					cursor.moveToNext();
				}
				// The cursor was opened in doInBackground and is closed here, once its rows are
				// copied.
				cursor.close();
				personAdapter.notifyDataSetChanged();
			}
		}

	}

	private void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("qpiPerson", qpiPerson);
		setResult(RESULT_OK, intent);
		finish();
	}

	/* Listeners */

	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlMorePersonLayout:
			Intent intent = new Intent(this, QPIPersonActivity.class);
			intent.putExtra("IS_RETURN", true);
			// Resolves the id the same way as the load task, so the picker gets a project id even
			// when only a ProjectInfo was passed in.
			if (AppUtils.isEmpty(projectId) && project != null) {
				projectId = project.getProjectId();
			}
			intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
			startActivityForResult(intent, REQUEST_QPI_PERSON_ACTIVITY);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_QPI_PERSON_ACTIVITY:
			// A null data intent, as when the picker closes without a result, keeps this screen
			// open. Any result code that comes with data is accepted.
			if (data != null) {
				qpiPerson = new UserInfo();
				qpiPerson = (UserInfo) data
						.getSerializableExtra("qpiPerson");
				returnResult();
			}
			break;
		}

	}

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			handleItemClick(view, position, id);
		}
	};

	private void handleItemClick(View view, int position, long id) {
		// view is the row root whose tag getView set to its ViewHolder, and the name view's tag
		// holds the row's UserInfo.
		PersonAdapter.ViewHolder holder = (PersonAdapter.ViewHolder) view.getTag();
		UserInfo tagUser = (UserInfo) holder.nameText.getTag();
		qpiPerson = tagUser;
		returnResult();
	}

}
