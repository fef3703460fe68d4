/*
 * Shows the check records of one inspection task as a list and lets the user tick checkers who are
 * to be reviewed again. onCreate takes the task record and ids from the starting intent, then a
 * background RecordListLoader fetches records through DataSyncTask and swaps them into mRecordList
 * for RecordListAdapter. Ticked rows add or remove UserInfo entries in tobeReviewedPerson, which
 * is passed to the corrective screen and returned as the result when going back. Tapping a row
 * runs TaskDetailOpener, which finds the task in the local provider, downloading and inserting it
 * first when absent, and then opens the task detail screen.
 */
package com.talvifen.ui;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.TaskChecker;
import com.talvifen.model.UserInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.OprationBottomBar;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.verification.data.sync.DataSyncTask;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

/*
 * 验收记录人员列表页，可勾选待复查人员
 */
public class QPIReviewActivity extends BaseFlingActivity implements MessageRunnable.MessageListener2 {

	// QPI任务id
	private String mQpiId;
	// 任务id
	private String mTaskId;
	// 项目id
	private String projectId = null;
	// 检查点id
	private String checkPointIdStr = null;
	// 跳转修改页面，启动code
	private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 0x113;

	private OprationBottomBar BottomBar = null;

	// 巡检详情，可能为空
	private InspectionDetail taskRecord = null;
	private ListView lvRecordList;
	// 验收记录列表
	private ArrayList<TaskChecker> mRecordList;
	private BaseAdapter adapter = null;

	/**
	 * Checkers chosen for review, at most one entry per user id; filled by the row checkboxes and
	 * sent out by both onCorrectiveClicked and onBtnBackClicked.
	 */
	private ArrayList<UserInfo> tobeReviewedPerson;

	private String mUserId;

	private DataSyncTask qpiSyncDownloadTool;

	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		Intent intent = getIntent();
		if (intent != null) {
			taskRecord = (InspectionDetail) intent.getSerializableExtra("QPI TASK RECORD EXTRA NAME");
			projectId = intent.getStringExtra("QPI_PROJECT_ID_EXTRA");
			checkPointIdStr = intent.getStringExtra("QPI_LOCATION_IDS");
			mQpiId = intent.getStringExtra("qpi id extra name");
			mTaskId = intent.getStringExtra("QPI TASK ID EXTRA NAME");
		}
		// Must exist before the loader starts, since the background work of both tasks calls this
		// tool.
		qpiSyncDownloadTool = new DataSyncTask(this,this);
		initViews();

		// Read before execute because doInBackground passes mUserId to the download; initViews has
		// already created mRecordList and the adapter that onPostExecute updates.
		mUserId = QPIApplication.getPreference("userId", "");
		RecordListLoader loader = new RecordListLoader(mQpiId, checkPointIdStr);
		loader.execute();

	}

	private void initViews() {
		TextView tvCenterText = (TextView) findViewById(R.id.tvTitle);
		tvCenterText.setText(R.string.people_list);

		BottomBar = (OprationBottomBar) findViewById(R.id.bottom_bar);
		BottomBar.showCorrectiveMenu();

		// Without a task record the bottom bar, and with it the corrective action, is hidden.
		if (taskRecord == null) {
			BottomBar.setVisibility(View.GONE);
		}

		lvRecordList = (ListView) findViewById(R.id.listView);
		mRecordList = new ArrayList<TaskChecker>();
		adapter = new RecordListAdapter();
		lvRecordList.setAdapter(adapter);
		lvRecordList.setOnItemClickListener(onItemClickListener);

		tobeReviewedPerson = new ArrayList<UserInfo>();
	};

	/**
	 * 通知
	 * 
	 * @param v
	 */
	public void onCorrectiveClicked(View v) {
		Intent intent = new Intent(this, QPICorrectiveActivity.class);
		intent.putExtra("QPI TASK RECORD EXTRA NAME", taskRecord);
		// Ids are forwarded only when non-empty, so the next screen finds them absent rather than
		// blank.
		if (!AppUtils.isEmpty(projectId)) {
			intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
		}
		if (!AppUtils.isEmpty(checkPointIdStr)) {
			intent.putExtra("QPI_LOCATION_IDS", checkPointIdStr);
		}
		intent.putExtra("QPI_TOBE_REVIEED_PERSON", tobeReviewedPerson);
		startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
	}

	/**
	 * 后退
	 * 
	 * @param v
	 */
	public void onBtnBackClicked(View v) {
		// Returning the selection with RESULT_OK hands the ticked checkers back to the caller.
		Intent intent = new Intent();
		intent.putExtra("QPI_TOBE_REVIEED_PERSON", tobeReviewedPerson);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onMessage(int msgWhat, String msgExt, Object object) {
		// Sync callbacks from DataSyncTask are only logged.
		NoticeLogger.infoWithTag("", "what:" + msgWhat);
	}

	/**
	 * 获取验收记录（当前任务的所有检查列表历史记录）
	 */
	private class RecordListLoader extends AsyncTask<Void, Void, Boolean> {
		private String checkPointId;
		private String qpiId;
		private ArrayList<TaskChecker> recordList;

		/**
		 * Counts down from 3 and the loop still runs at 0, so there are up to four download
		 * attempts.
		 */
		private int reTrytime = 3;

		private RecordListLoader(String qpiId, String checkPointId) {
			this.qpiId = qpiId;
			this.checkPointId = checkPointId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Stops at the first non-empty result. Empty results after every attempt still
				// return true, so only an exception reports a load failure; showRecordResult shows
				// the "nothing" notice for the empty case.
				while (reTrytime >= 0) {
					recordList = qpiSyncDownloadTool.downloadCheckRecords(qpiId, checkPointId, mUserId);
					if (recordList != null && recordList.size() > 0) {
						return true;
					}
					reTrytime--;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showRecordResult(result);
		}

		/**
		 * Replaces the list reference rather than copying into it; the adapter reads mRecordList
		 * on each call, so notifyDataSetChanged is enough to show the new rows.
		 */
		protected void showRecordResult(Boolean result) {
			if (result) {
				if (recordList != null && recordList.size() > 0) {
					mRecordList = recordList;
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(QPIReviewActivity.this,
							getResources().getString(R.string.nothing)
									+ getResources().getString(R.string.inspect_detail_record_text),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(QPIReviewActivity.this, R.string.load_fail, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * 验收记录列表适配器
	 */
	private class RecordListAdapter extends BaseAdapter {

		/**
		 * One listener shared by all rows; the row position comes from the checkbox tag set in
		 * getView.
		 */
		private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The tag holds the Integer position, parsed back through its string form.
				int selectedItemPosition = Integer.parseInt(buttonView.getTag().toString());
				if (selectedItemPosition >= 0) {
					// UserInfo has no equals, so the earlier entry is found by user id.
					UserInfo userInfo = new UserInfo();
					userInfo.setUserid(mRecordList.get(selectedItemPosition).getCheckerId());
					userInfo.setUserName(mRecordList.get(selectedItemPosition).getCheckerName());
					UserInfo chosen = null;
					for (UserInfo person : tobeReviewedPerson) {
						if (String.valueOf(userInfo.getUserid()).equals(person.getUserid())) {
							chosen = person;
						}
					}
					// A tick adds the checker only if its id is not already listed; an untick
					// removes the matched entry, and when none matched, removing null leaves the
					// list unchanged.
					if (isChecked) {
						if (chosen == null) {
							tobeReviewedPerson.add(userInfo);
						}
					} else {
						tobeReviewedPerson.remove(chosen);
					}
				}
			}

		};

		@Override
		public int getCount() {
			return mRecordList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.review_list_item_view, null);
				holder = new ViewHolder();
				holder.cbPunish = (CheckBox) convertView.findViewById(R.id.chkbox_review_item);
				holder.tvCheckerName = (TextView) convertView.findViewById(R.id.tv_review_item_name);
				holder.tvSubmitTime = (TextView) convertView.findViewById(R.id.tv_review_item_submit_time);
				holder.tvSubmitType = (TextView) convertView.findViewById(R.id.tv_review_item_submit_type);
				holder.vDivider = convertView.findViewById(R.id.tv_review_item_divider);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvCheckerName.setText(mRecordList.get(position).getCheckerName());
			// Takes characters 5 to 15, which for a value laid out as yyyy-MM-dd HH:mm:ss gives
			// MM-dd HH:mm; the string needs at least 16 characters.
			String submitTime = mRecordList.get(position).getSubmitTime().substring(5, 16);
			holder.tvSubmitTime.setText(submitTime);
			String tempString = mRecordList.get(position).getCheckStatus();
			NoticeLogger.infoWithTag("", "checkStatus:" + tempString);
			// Status codes 1 to 4 pick the label and background: qualified, rectification, to
			// order and closed.
			if ("1".equals(tempString)) {
				holder.tvSubmitType.setBackgroundColor(getResources().getColor(R.color.green));
				holder.tvSubmitType.setText(getResources().getString(R.string.pendingtask_qualified));
			} else if ("2".equals(tempString)) {
				holder.tvSubmitType.setBackgroundColor(
						getResources().getColor(R.color.task_list_item_btn_rectification_bg));
				holder.tvSubmitType.setText(getResources().getString(R.string.pendingtask_rectification));
			} else if ("3".equals(tempString)) {
				holder.tvSubmitType.setBackgroundColor(getResources().getColor(R.color.red));
				holder.tvSubmitType.setText(getResources().getString(R.string.to_order));
			} else if ("4".equals(tempString)) {
				holder.tvSubmitType.setBackgroundColor(getResources().getColor(R.color.grey));
				holder.tvSubmitType.setText(getResources().getString(R.string.close));
			}
			tempString = mRecordList.get(position).getRelationship();
			// Only records whose relationship is "1" get a selectable checkbox; others keep its
			// space but hide it.
			if (!AppUtils.isEmpty(tempString) && tempString.equals("1")) {
				holder.cbPunish.setVisibility(View.VISIBLE);
				// Detaching the listener before setChecked stops the state restore of a recycled
				// row from adding or removing people; the listener is reattached and the tag set
				// to this row's position afterwards.
				holder.cbPunish.setOnCheckedChangeListener(null);
				// UserInfo has no equals, so the selection list is matched by user id.
				boolean checked = false;
				for (UserInfo userInfo : tobeReviewedPerson) {
					checked |= String.valueOf(mRecordList.get(position).getCheckerId()).equals(userInfo.getUserid());
				}
				holder.cbPunish.setChecked(checked);
				holder.cbPunish.setOnCheckedChangeListener(listener);
				holder.cbPunish.setTag(position);
			} else {
				holder.cbPunish.setVisibility(View.INVISIBLE);
			}
			if ((mRecordList.size() - 1) == position) { // 最后一条不显示分割线
				holder.vDivider.setVisibility(View.GONE);
			} else {
				holder.vDivider.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		private class ViewHolder {

			public CheckBox cbPunish;
			public TextView tvCheckerName;
			public TextView tvSubmitTime;
			public TextView tvSubmitType;
			public View vDivider;
		}

	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Each tap starts a new opener for that row's server task id.
			TaskDetailOpener opener = new TaskDetailOpener(mRecordList.get(position).getTaskId());
			opener.execute();
		}

	};

	/**
	 * 向服务器获取 某一个taskid的检查详情，准备打开详情页
	 */
	private class TaskDetailOpener extends AsyncTask<Void, Void, Cursor> {
		private String taskId;

		@Override
		protected Cursor doInBackground(Void... params) {
			return loadTaskCursor(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			openTaskDetail(result);
		}

		public TaskDetailOpener(String taskId) {
			this.taskId = taskId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog stays up until openTaskDetail dismisses it on the main thread.
			mProgressDialog = AppUtils.showProgressDialogById(QPIReviewActivity.this,
					R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}

		protected Cursor loadTaskCursor(Void... params) {
			Cursor c = null;
			ContentResolver contentResolver = getContentResolver();
			// Tasks are looked up by server id; on a miss the task is loaded into batch
			// operations, applied to the provider, marked complete and queried again.
			String where = "serverTaskId=?";
			String[] whereArgs = new String[] { taskId };
			c = contentResolver.query(QPIPhoneProvider.TASK_URI, null, where, whereArgs, null);
			if (c == null || c.getCount() <= 0) {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				qpiSyncDownloadTool.loadTaskOperations(taskId, operations);
				try {
					contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
					qpiSyncDownloadTool.completeTaskDownload(taskId);
					// The empty first cursor is closed before it is replaced by the new query.
					if (c != null) {
						c.close();
					}
					c = contentResolver.query(QPIPhoneProvider.TASK_URI, null, where, whereArgs, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}

			return c;
		};

		protected void openTaskDetail(Cursor result) {
			AppUtils.dismissDialog(mProgressDialog);
			Intent intent = new Intent(QPIReviewActivity.this, QPIPendingTaskDetailActivity.class);
			// The local row id is passed only when a row was found, and the cursor is closed here
			// after reading; the server task id is always passed.
			if (result != null) {
				result.moveToFirst();
				if (!result.isAfterLast()) {
					intent.putExtra("qpi id extra name", result
							.getString(result.getColumnIndex("_id")));
				}
				result.close();
			}
			intent.putExtra("QPI TASK ID EXTRA NAME", taskId);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	};

}
