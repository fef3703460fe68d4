/*
 * Shows the detail screen for one dispatched quality task. A background task reads the task row
 * and its detail rows from the content provider. If no detail rows exist and the device is online,
 * it syncs them and queries again. The task fills the status, project and problem views and adds
 * one record view per detail row. A bottom bar with finish and corrective actions appears only for
 * status code 2 when the stored user name matches the task's inspector and the screen was not
 * opened from a message. Each action starts a child screen, and an OK result reloads the data and
 * is passed back to this screen's caller.
 */
package com.talvifen.verification.distribution.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPICorrectiveActivity;
import com.talvifen.ui.QPIRequestSatisfiedActivity;
import com.talvifen.ui.customviews.QPIRecordLayout;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.data.model.PFTaskListModel;
import com.talvifen.verification.data.sync.DataSyncTask;
import com.talvifen.verification.data.sync.SingleTaskSyncTask;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * @描述 质量派发任务详情
 */
public class QPIPaiFaTaskDetailActivity extends BaseActivity {

	/**
	 * Request codes that tell the two child screens apart in onActivityResult; both lead to the
	 * same reload.
	 */
	private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 0x112;

	private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 0x113;

	private Context mContext;

	private Button btnRight = null;

	private TextView tvQPiStatus = null;

	private TextView tvItemName = null;

	private TextView tvProblemName = null;

	private String mTaskId = null;

	/**
	 * Comes from the intent or starts empty, then the background task fills in project, type,
	 * status, inspector and problem name; the UI and both click handlers read it afterwards.
	 */
	private PFTaskListModel mTaskInfo = null;

	private LinearLayout recordLayout = null;

	/**
	 * Gains one InspectionRecord per detail row each time onPostExecute2 builds the record views.
	 */
	private ArrayList<Object> detailList = new ArrayList<>();

	private View secondaryBottomBar = null;

	/**
	 * When true, the bottom bar stays hidden even for the task's own inspector.
	 */
	private boolean isFromMessage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paifa_detail);
		mContext = this;
		Intent intent = getIntent();
		// A serialized task model is preferred; with only an id extra, an empty model is created
		// so the background task has an object to fill.
		if (intent != null) {
			mTaskInfo = (PFTaskListModel) intent
					.getSerializableExtra("QPI TASK EXTRA NAME");
			if (mTaskInfo != null) {
				mTaskId = mTaskInfo.getTaskId();
			} else {
				mTaskId = intent
						.getStringExtra("QPI TASK ID EXTRA NAME");
				mTaskInfo = new PFTaskListModel();
			}
			isFromMessage = intent.getBooleanExtra("isFromMessage", false);
		}
		// Views must exist before loadData, because onPostExecute2 writes into them.
		initViews();
		loadData();
	}

	private void loadData() {
		// Each call runs a new task; onCreate and onActivityResult both use it.
		new LoadTaskDataTask().execute2();
	}
	/**
	 * doInBackground2 returns the detail cursor still open and positioned at its first row;
	 * onPostExecute2 reads it on the UI thread and closes it.
	 */
	private class LoadTaskDataTask extends
			BackgroundTask<Void, Cursor> {

		@Override
		protected void onPreExecute2() {
		}

		@Override
		protected Cursor doInBackground2(Void... args) {

			// The same selection is used for the task table and the detail table; a null id
			// becomes the string "null" through String.valueOf.
			String whereUser = "serverTaskId =?";
			String[] whereArgs = new String[] { String.valueOf(mTaskId) };
			Cursor cur = getContentResolver().query(QPIPhoneProvider.TASK_URI, null, whereUser,
					whereArgs, null);

			if (cur != null && cur.moveToFirst()) {
				// Only the first matching task row is read.
				mTaskInfo.setProject(cur.getString(cur
						.getColumnIndex("project")));

				// 工单状态
				int status = Integer.valueOf(cur.getString(cur
						.getColumnIndex("status")));
				// The raw numeric code is stored as text as the type; the bar check compares it to
				// "2", and the click handlers parse it back with Integer.valueOf.
				mTaskInfo.setType(String.valueOf(status));
				int statusId = -1;
				// Codes 1 to 4 map to string resources, so a value of "2" gives in_progress. Any
				// other code leaves statusId at -1 and the status name null, while -1 itself
				// leaves the previous status untouched.
				if (status != -1) {
					// 未处理
					if (status == 1) {
						statusId = R.string.undone;
					} // 已完成/已解决
					else if (status == 3) {
						statusId = R.string.finished;
					} // 审批中
					else if (status == 2) {
						statusId = R.string.in_progress;
					} // 已过期
					else if (status == 4) {
						statusId = R.string.expired;
					}
					String statusName = null;
					if (statusId != -1) {
						statusName = AppUtils.getResString(mContext, statusId);
					}
					mTaskInfo.setStatus(statusName);
				}

				// 检查员
				mTaskInfo.setInspectName(cur.getString(cur
						.getColumnIndex("inspector")));
			}
			// The task cursor is finished here; only the detail cursor goes on to onPostExecute2.
			if (cur != null) {
				cur.close();
			}

			Cursor c = getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, null,
					whereUser, whereArgs,
					"submitTime ASC");
			// With no local detail rows, the sync runs synchronously on this background thread and
			// the query is repeated. When offline, no second query is made.
			if (c == null || c.getCount() == 0) {
				if (c != null) {
					c.close();
				}
				if (AppUtils.isNetworkConnected(mContext)) {
					new DataSyncTask(mContext, null).syncTaskDetail(mTaskId);
					c = getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, null,
							whereUser, whereArgs,
							"submitTime ASC");
				}
			}
			if (c != null) {
				// Rows are sorted by submitTime ascending, so the problem name comes from the
				// earliest submitted record.
				c.moveToFirst();
				if (!c.isAfterLast()) {
					mTaskInfo
							.setProblemName(c.getString(c
									.getColumnIndex("problemTypeName")));
				}
			}
			return c;
		}

		@Override
		protected void onPostExecute2(Cursor c) {
			if (mTaskInfo != null) {
				tvQPiStatus.setText(mTaskInfo.getStatus());
				tvItemName.setText(mTaskInfo.getProject());
				tvProblemName.setText(mTaskInfo.getProblemName());
				// 状态在审批中，且当前用户是检查员，并且不是从消息进入时，才能完工和整改
				if (String.valueOf(2).equals(mTaskInfo.getType())) {
					String user = QPIApplication.getPreference("userName", "");
					boolean isOriginalChecker = user.equals(mTaskInfo.getInspectName());
					if (isOriginalChecker && !isFromMessage) {
						secondaryBottomBar.setVisibility(View.VISIBLE);
					} else {
						secondaryBottomBar.setVisibility(View.GONE);
					}
				} else {
					secondaryBottomBar.setVisibility(View.GONE);
				}
			}

			// With no rows to show, the existing record views are left as they are and the method
			// returns.
			if (c == null || c.isClosed() || c.isAfterLast()) {
				if (c != null) {
					c.close();
				}
				return;
			}
			// Old record views are removed first so that a reload after a child screen does not
			// stack duplicates.
			recordLayout.removeAllViews();
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			QPIRecordLayout recordView;
			InspectionRecord record;
			// Each row becomes an InspectionRecord, is inflated into its own record view and
			// appended in submit-time order; moveToNext ends the loop after the last row.
			while (!c.isAfterLast()) {
				record = new InspectionRecord();
                record.setServerTaskId(c.getString(c.getColumnIndex("serverTaskId")));
                record.setServerTaskDetailId(c.getString(c.getColumnIndex("serverTaskDetailId")));
                record.setSubmitTime(c.getString(c.getColumnIndex("submitTime")));
                record.setCheckerAccount(c.getString(c.getColumnIndex("checkerAccount")));
                record.setRecord(c.getString(c.getColumnIndex("record")));
                record.setAttachments(c.getString(c.getColumnIndex("attachments")));
                record.setConclusion(c.getString(c.getColumnIndex("conclusion")));
                record.setOpinion(c.getString(c.getColumnIndex("opinion")));
                record.setToPunishScore(c.getString(c.getColumnIndex("toPunishScore")));
                record.setReCheckerAccount(c.getString(c.getColumnIndex("reCheckerAccount")));
                record.setReCheckerAccountName(c.getString(c.getColumnIndex("reCheckerAccountName")));
                record.setCheckType(c.getString(c.getColumnIndex("checkType")));
                record.setCheckerName(c.getString(c.getColumnIndex("checkerName")));
                record.setPunishPerson(c.getString(c.getColumnIndex("punishAccountName")));
                record.setDeadline(c.getString(c.getColumnIndex("taskDeadline")));
				record.setFileId(c.getString(c.getColumnIndex("fileId")));
				record.setStatus(c.getString(c.getColumnIndex("status")));
				record.setSync(c.getString(c.getColumnIndex("sync")));
				record.setRepairOrderCode(c.getString(c.getColumnIndex("taskMaintainTaskNum")));
				record.setDevicePatrAddrIds(c.getString(c.getColumnIndex("devicePatrAddrIds")));

				detailList.add(record);

				recordView = (QPIRecordLayout) factory.inflate(
						R.layout.qpi_record_layout, null);
				// The same "3" is sent as the "QPI TASK FROM EXTRA NAME" value in both child
				// intents.
				recordView.bindTaskDetail(record, "3");
				recordLayout.addView(recordView);

				c.moveToNext();
			}
			c.close();
		}

	}

	private void initViews() {
		btnRight = (Button) findViewById(R.id.btnRight);
		// The sync button is styled but hidden at start.
		btnRight.setBackgroundResource(R.drawable.btn_sync_bg);
		btnRight.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText(R.string.task_detail);

		tvQPiStatus = (TextView) findViewById(R.id.tvQpiStatus);
		tvItemName = (TextView) findViewById(R.id.tvItemName);
		tvProblemName = (TextView) findViewById(R.id.tvProblemName);
		recordLayout = (LinearLayout) findViewById(R.id.record_layout);

		if (mTaskInfo != null) {
			tvQPiStatus.setText(mTaskInfo.getStatus());
			tvItemName.setText(mTaskInfo.getProject());
			tvProblemName.setText(mTaskInfo.getProblemName());
		}
		secondaryBottomBar = findViewById(R.id.secondary_bottom_bar);
		// The satisfied-request label is reused as the finish action.
		tvRequestSaisfied = (TextView) findViewById(R.id.tv_RequestSaisfied);
		tvRequestSaisfied.setText(R.string.finish);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	public void onBtnRightClicked(View v) {
		// The single-task sync runs on the HTTP thread pool, and no reload of this screen follows
		// it.
		ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {

			SingleTaskSyncTask qpiSyncSingleTask = new SingleTaskSyncTask(mContext, null);

			@Override
			public void run() {
				qpiSyncSingleTask.syncSingleTask(mTaskId);
			}
		});
	}

	private TextView tvRequestSaisfied;


	/**
	 * QPI TASK RECORD 生成一条检查记录
	 * @param v View
	 */
	public void onDoneClicked(View v) {
		// Builds a type 1 record for the finish path. Integer.valueOf needs the task type to be
		// numeric, so this depends on the background load having set it.
		InspectionDetail record = new InspectionDetail();
		record.setType(1);
		record.setServerID(mTaskInfo.getTaskId());
		record.setPreType(Integer.valueOf(mTaskInfo.getType()));
		record.setOriUser(mTaskInfo.getOriginaluserAccount());
		record.setSync(mTaskInfo.getSync());
		record.setQpiTaskType(Integer.valueOf(mTaskInfo.getType()));
		record.setProjectName(mTaskInfo.getProject());
		Intent intent = new Intent(mContext,
                QPIRequestSatisfiedActivity.class);
		intent.putExtra("QPI TASK RECORD EXTRA NAME",
				record);
		// Only the finish path sends the relationship and the should-finish flag; the corrective
		// path sends an assign flag instead.
		intent.putExtra(
				"QPI_TASK_RELATIONSHIP_EXTRA_NAME",
				getRelationship());
		intent.putExtra("QPI_PROJECT_ID_EXTRA",
				mTaskInfo.getProjectId());
		intent.putExtra("QPI_TASK_SHOULD_FINISH", true);
		intent.putExtra("QPI TASK FROM EXTRA NAME",
				"3");
		startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	public void onCorrectiveClicked(View v) {
		// Type 2 marks a corrective record; the other fields are copied exactly as in
		// onDoneClicked.
		InspectionDetail record = new InspectionDetail();
		record.setType(2);
		record.setServerID(mTaskInfo.getTaskId());
		record.setPreType(Integer.valueOf(mTaskInfo.getType()));
		record.setOriUser(mTaskInfo.getOriginaluserAccount());
		record.setSync(mTaskInfo.getSync());
		record.setQpiTaskType(Integer.valueOf(mTaskInfo.getType()));
		record.setProjectName(mTaskInfo.getProject());
		Intent intent = new Intent(mContext,
				QPICorrectiveActivity.class);
		intent.putExtra("QPI TASK RECORD EXTRA NAME",
				record);
		intent.putExtra("QPI_PROJECT_ID_EXTRA",
				mTaskInfo.getProjectId());
		intent.putExtra("QPI_TASK_SHOULD_ASSIGN", true);
		intent.putExtra("QPI TASK FROM EXTRA NAME",
				"3");
		startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK from either child screen reloads the records, and RESULT_OK is then set for this
		// screen's own caller.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_QPI_SATISFIED_ACTIVITY:
				case REQUEST_QPI_CORRECTIVE_ACTIVITY:
					loadData();
					break;
			}
			setResult(RESULT_OK);
		}
	}

	/**
	 * 获取人员关系
	 */
	private String getRelationship() {
		// Returns an empty string when no previous node is found or no colleague row matches.
		String relationship = "";
		String userAccount = QPIApplication.getPreference(
				"userAccount", "");
		String creator = mTaskInfo.getOriginaluserAccount();
		// When the current user is the creator, the previous node is the user itself and the list
		// walk is skipped.
		String pre = userAccount;
		// 上一节点
		// 判断上一节点有没有联系人，没有则创建人为上一节点
		if (!userAccount.equals(creator)) {
			pre = null;
			String inspectors = mTaskInfo.getFollowUpAccounts();
			if (!AppUtils.isEmpty(inspectors)) {
				// Walks the comma list from the end to find the entry before the current user's.
				// With "a,b,c": user c gives b; user b gives a; user a has no earlier entry, so
				// the creator is used; a user not in the list gives c.
				String[] inspector = inspectors.split(",");
				int position = inspector.length - 1;
				if (Arrays.asList(inspector).contains(userAccount)) {
					while (position >= 0) {
						if (userAccount.equals(inspector[position])) {
							position--;
							break;
						}
						position--;
					}
					if (position >= 0) {
						pre = inspector[position];
					}
				} else {
					pre = inspector[position];
				}
			}
			// An empty or missing follow-up list, or a user found only at its first entry, falls
			// back to the creator.
			if (AppUtils.isEmpty(pre)) {
				pre = creator;
			}
		}
		if (!AppUtils.isEmpty(pre)) {
			String me = QPIApplication.getPreference("userId", "");
			// 根据上一节点账号和当前用户id，在同事列表内查找人员关系
			Cursor colleague = getContentResolver().query(QPIPhoneProvider.COLLEAGUE_URI, null,
					"userAccount=? and userId=?", new String[] { pre, me }, null);
			colleague.moveToFirst();
			if (!colleague.isAfterLast()) {
				relationship = colleague.getString(colleague
						.getColumnIndex("relationship"));
			}
			colleague.close();
		}
		return relationship;
	}
}
