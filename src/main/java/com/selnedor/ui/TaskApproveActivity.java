/*
 * Shows the user's pending close-task approvals as a list of task rows and lets them agree, deny
 * with a reason, delete a finished entry or open its details. Each resume, broadcast refresh or
 * RESULT_OK from the detail screen starts LoadTasksTask. That task first calls syncDailyTasks to
 * fetch from the server any approval still lacking a close time, then queries the provider for
 * task rows whose serverTaskId matches a stored approval and hands the cursor to TaskListAdapter.
 * bindView fills taskIdMap from row _id to serverTaskId, and ApproveTask, ViewDetailTask and the
 * delete dialog all resolve their row through that map. All three async tasks share the one
 * progressDialog field.
 */
package com.selnedor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.talvifen.model.QpiTask;
import com.talvifen.model.InspectionRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIPendingTaskDetailActivity;
import com.selnedor.model.CloseTaskApproval;
import com.selnedor.util.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class TaskApproveActivity extends BaseFlingActivity implements View.OnClickListener {
	/**
	 * Request code for the detail screen; onActivityResult reloads the list only for this code
	 * together with RESULT_OK.
	 */
	private static final int REQUEST_TASK_DETAIL = 0x10;

	/**
	 * Status codes stored on each approval record. bindView picks a row's label and buttons from
	 * them, and ApproveTask writes one back after the server answers.
	 */
	public static final int APPROVE_STATUS_NEW = 0x1;
	public static final int APPROVE_STATUS_READED = 0x2;
	public static final int APPROVE_STATUS_AGREED = 0x3;
	public static final int APPROVE_STATUS_DENIED = 0x4;
	public static final int APPROVE_STATUS_APPROVED = 0x5;
	public static final int APPROVE_STATUS_EXCEPTION = 0x6;

	private ListView listView = null;
	private CursorAdapter listViewAdapter = null;

	private DatabaseHelper mSQLiteManage;

	private String mUserAccount = null;
	private Cursor tasks = null;

	private ProgressDialog progressDialog = null;
	private TextView tvTitle = null;
	private Button btnLeft = null;

	/**
	 * Falls back to "0" when the launching intent has no value. The local variable of the same
	 * name in syncDailyTasks does not touch this field.
	 */
	private String taskFrom = "0";
	private XmlParseTool xmlParseTool = null;
	/**
	 * syncTaskDetails appends each non-empty file id it meets here, skipping any already in the
	 * list.
	 */
	private ArrayList<String> fileIdsToDownload = null;

	/**
	 * Maps a row's _id, as a string, to its serverTaskId. Only bindView fills it, so a row must
	 * have been bound before its click or buttons can resolve a task. Entries are replaced on
	 * rebind and never removed.
	 */
	private HashMap<String, String> taskIdMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_approve);
		Intent intent = getIntent();
		if (intent != null) {
			taskFrom = intent.getStringExtra("QPI TASK FROM EXTRA NAME");
			if (AppUtils.isEmpty(taskFrom)) {
				taskFrom = "0";
			}
		}

		xmlParseTool = new XmlParseTool();
		fileIdsToDownload = new ArrayList<String>();

		SharedPreferences spf = QPIApplication.sharedPreferences;
		// This account selects which DatabaseHelper is opened below. It is null when the
		// preferences hold no account.
		mUserAccount = spf.getString("userAccount", null);
		spf.getString("userName", null);

		mSQLiteManage = new DatabaseHelper(TaskApproveActivity.this, mUserAccount);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up approvals that changed while the screen was hidden.
		// Registering the receiver here pairs with unregistering it in onPause.
		reloadTasks();
		registerRefreshReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must stay balanced with registerRefreshReceiver in onResume, because unregisterReceiver
		// throws IllegalArgumentException for a receiver that is not registered.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor last handed to the adapter, if it is still open, before the database
		// helper is closed.
		if (tasks != null && !tasks.isClosed()) {
			tasks.close();
		}
		mSQLiteManage.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_TASK_DETAIL) {
				reloadTasks();
			}
		}
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.task_approve));
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.task_approve_list);
		// The adapter starts with no cursor; LoadTasksTask supplies one through changeCursor once
		// the query returns.
		listView.setAdapter(listViewAdapter = new TaskListAdapter(TaskApproveActivity.this));
		listView.setOnItemClickListener(onItemClickListener);
		// Opening this screen marks every unread message of type "closetask_message" as read.
		ContentValues cv = new ContentValues();
		cv.put("flag", "flag_read");
		mSQLiteManage.updateUnreadMessagesByType(cv, "closetask_message");
	}

	/**
	 * Creates the spinner dialog on first use; later tasks reuse the same instance. It is
	 * cancelable, so the back key can hide it while a task is still running.
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(TaskApproveActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("\u63d0\u4ea4\u4e2d");
		progressDialog.setMessage("\u8bf7\u7a0d\u5019\u00b7\u00b7\u00b7");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back hides the keyboard, reports RESULT_OK so the caller can refresh, and finishes; the
		// key is then reported as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			com.selnedor.util.AppUtils.hideKeyboard(TaskApproveActivity.this, listView);
			TaskApproveActivity.this.setResult(RESULT_OK);
			finish();
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public void onClick(View v) {
		if (v == btnLeft) {
			com.selnedor.util.AppUtils.hideKeyboard(TaskApproveActivity.this, v);
			TaskApproveActivity.this.setResult(RESULT_OK);
			finish();
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (adapterView == listView) {
				openTaskDetail(view, position, id);
			}
		}

		private void openTaskDetail(View view, int position, long id) {
			// The id is the cursor's _id column. ViewDetailTask turns it into a serverTaskId
			// through taskIdMap.
			new ViewDetailTask(id).execute();
		}
	};

	private void registerRefreshReceiver() {
		// Only this action is accepted, and each matching broadcast starts a fresh LoadTasksTask.
		IntentFilter filter = new IntentFilter();
		filter.addAction("recieve_closetask_approve");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("recieve_closetask_approve".equals(action)) {
				reloadTasks();
			}
		}
	};

	/**
	 * Syncs missing task data from the server, then queries local task rows for every stored
	 * approval. The resulting cursor replaces the adapter's cursor on the UI thread.
	 */
	private class LoadTasksTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An existing dialog is dismissed and shown again, so overlapping tasks share one
			// spinner, and whichever finishes first hides it.
			if (progressDialog != null) {
				progressDialog.dismiss();
			} else {
				initProgressDialog();
			}
			progressDialog.show();
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			List<CloseTaskApproval> closeTaskApprovesSync = mSQLiteManage.getCloseTaskApproves();

			List<String> closeTaskIdListToSync = new ArrayList<String>();

			// Only approvals whose close time is null or empty are synced. For example, with
			// approvals A (empty time) and B (time set), only A is sent to syncDailyTasks, yet
			// both A and B go into the query below.
			for (int i = 0; i < closeTaskApprovesSync.size(); i++) {
				if (closeTaskApprovesSync.get(i).getCloseTaskTime() == null
						|| "".equals(closeTaskApprovesSync.get(i).getCloseTaskTime())) {
					closeTaskIdListToSync.add(closeTaskApprovesSync.get(i).getCloseTaskId());
				}
			}
			// Sync failures are only logged, so the local query still runs over whatever task rows
			// already exist.
			try {
				syncDailyTasks(closeTaskIdListToSync);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

			// One placeholder per approval id. For example, three approvals give "(serverTaskId IN
			// (?,?,?))" with three bound values, and rows are sorted newest submitTime first.
			String[] selectionArgs = new String[closeTaskApprovesSync.size()];
			for (int i = 0; i < closeTaskApprovesSync.size(); i++) {
				selectionArgs[i] = String.valueOf(closeTaskApprovesSync.get(i).getCloseTaskId());
			}
			String where = "(serverTaskId IN (" + buildPlaceholders(selectionArgs.length) + "))";
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(QPIPhoneProvider.TASK_INFO_URI, null, where, selectionArgs,
					"submitTime desc");
			cursor.moveToFirst();
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showTasks(result);
		}

		/**
		 * Only an open cursor is installed. changeCursor closes the adapter's previous cursor, and
		 * the tasks field keeps the new one so onDestroy can close it.
		 */
		protected void showTasks(Cursor result) {
			progressDialog.dismiss();
			if (!result.isClosed()) {
				listViewAdapter.changeCursor(result);
				tasks = result;
			}
		}
	};

	/**
	 * 从网络上同步待办任务，获得任务ID和提交时间(得到任务ID )
	 */
	public boolean syncDailyTasks(List<String> taskIds) throws RemoteException, IOException,
			XmlPullParserException, OperationApplicationException {
		// A null or empty id list returns false without any network call.
		if (taskIds == null || taskIds.size() == 0) {
			return false;
		}
		boolean isSuccess = false;
		StringBuilder taskIdFilter = new StringBuilder();

		// Joins the ids with commas into one query parameter; for example, [A, B, C] becomes
		// "A,B,C".
		for (int i = 0; i < taskIds.size(); i++) {
			if (i != 0) {
				taskIdFilter.append(",");
			}
			taskIdFilter.append(taskIds.get(i));
		}

		InputStream is = xmlParseTool.openUrlStream(
				"http://203.0.113.10:5902/qpi/sync_SyncDailyTask_getDailyTaskTI.do?taskId="
						+ taskIdFilter.toString(), true);
		// Returns false without touching the database when no stream comes back or parsing yields
		// no list.
		List<QpiTask> taskBeans = null;
		if (is != null)
			taskBeans = xmlParseTool.parseTaskList(is);
		if (taskBeans == null) {
			return isSuccess;
		}
		String syncSubmitTime = "";
		String syncTaskId = "";
		boolean isNewTask = false;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = getContentResolver();
		Cursor cursor = null;
		// For each server task, the code checks whether a local row exists, records the task's
		// submit time on the matching approval in every case, and queues an insert only when no
		// row exists.
		for (int i = 0; i < taskBeans.size(); i++) {
			QpiTask taskBean = taskBeans.get(i);
			syncTaskId = taskBean.getTaskId();
			// The server's status value is held in syncSubmitTime and written to the "status"
			// column below.
			syncSubmitTime = taskBean.getStatus();
			cursor = resolver.query(QPIPhoneProvider.TASK_URI, null, "serverTaskId = ?",
					new String[] { String.valueOf(syncTaskId) }, null);
			isNewTask = cursor.getCount() > 0 ? false : true;

			// Setting the close time here takes this approval out of the next load's to-sync list,
			// because LoadTasksTask only syncs approvals whose close time is empty. This update
			// happens right away, whether or not the batch below succeeds.
			CloseTaskApproval closeTaskApproval = mSQLiteManage.getCloseTaskById(syncTaskId);
			closeTaskApproval.setCloseTaskTime(taskBean.getSubmitTime());
			mSQLiteManage.updateCloseTaskApprove(closeTaskApproval);

			if (isNewTask) {
				ContentValues values = new ContentValues();
				values.put("status", syncSubmitTime);
				values.put("inspector", taskBean.getInspector());
				values.put("qpiId", taskBean.getQpiId());
				values.put("domain", taskBean.getDomain());
				values.put("category", taskBean.getCategory());
				values.put("startTime", taskBean.getStartTime());
				values.put("endTime", taskBean.getEndTime());
				values.put("submitTime", taskBean.getSubmitTime());
				values.put("project", taskBean.getProject());
				values.put("score", taskBean.getScore());
				values.put("frequece", taskBean.getFrequece());
				values.put("originaluserAccount", taskBean.getOriginaluserAccount());
				values.put("checkerAccount", taskBean.getCheckerAccount());
				values.put("checkerName", taskBean.getCheckerName());

				values.put("sync", "1");
				values.put("userAccount", taskBean.getInspectorAccount());
				values.put("serverTaskId", syncTaskId);

				values.put("taskCompanyScore", taskBean.getEvalScore());

				values.put("taskCompanyTaskId", taskBean.getRuleId());
				String tmpMaintainTaskData = taskBean.getMaintainId();
				// Missing values get defaults: an empty maintain id becomes "", an empty close
				// status becomes "0", and a null timeout status becomes "".
				if (AppUtils.isEmpty(tmpMaintainTaskData)) {
					tmpMaintainTaskData = "";
				}
				values.put("taskMaintainTaskId", tmpMaintainTaskData);

				values.put("taskFollowUpAccountList", taskBean.getFollowUpAccounts());

				String closeStatusTmp = taskBean.getCloseStatus();
				if (AppUtils.isEmpty(closeStatusTmp)) {
					closeStatusTmp = "0";
				}
				values.put("taskCloseStatus", closeStatusTmp);

				String timeoutStatusTmp = taskBean.getTimeoutStatus();
				if (timeoutStatusTmp == null) {
					timeoutStatusTmp = "";
				}
				values.put("taskTimeOutStatus", timeoutStatusTmp);

				// Maps the generation flag to a code: sysGeneration gives "0", terGeneration "1",
				// quaGeneration "2" and disGeneration "3". Any other value is stored as "".
				String initFlag = taskBean.getInitFlag();
				String taskFrom = "";
				if ("sysGeneration".equals(initFlag)) {
					taskFrom = "0";
				} else if ("terGeneration".equals(initFlag)) {
					taskFrom = "1";
				} else if ("quaGeneration".equals(initFlag)) {
					taskFrom = "2";
				} else if ("disGeneration".equals(initFlag)) {
					taskFrom = "3";
				}
				values.put("taskFrom", taskFrom);
				// checkedFlag is "2" when the inspector account differs from the checker name and
				// "1" when they are equal. getInspectorAccount is dereferenced here, so it must
				// not be null.
				if (!taskBean.getInspectorAccount().equals(taskBean.getCheckerName())) {
					values.put("checkedFlag", "2");
				} else {
					values.put("checkedFlag", "1");
				}

				operations.add(ContentProviderOperation.newInsert(QPIPhoneProvider.TASK_URI).withValues(values).build());
			}
			cursor.close();

		}
		// Every queued insert is applied in one batch after the loop. An exception from applyBatch
		// propagates to the caller, which in LoadTasksTask only logs it.
		resolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
		isSuccess = true;
		return isSuccess;
	}

	/**
	 * 同步任务详情
	 */
	public boolean syncTaskDetails(List<String> taskIds) throws OperationApplicationException, RemoteException,
			IOException, XmlPullParserException {
		// A null or empty id list returns false without querying or downloading anything.
		if (taskIds == null || taskIds.size() == 0) {
			return false;
		}
		boolean isSuccess = false;
		ArrayList<String> taskIdFilters = new ArrayList<String>();
		// taskIdFilters holds one string: all the ids, each wrapped in single quotes by
		// AppUtils.wrapEach. The loop below therefore runs once. taskIdArgs binds the same ids as
		// query parameters.
		taskIdFilters.add(AppUtils.wrapEach(taskIds, "'"));
		String[] taskIdArgs = new String[taskIds.size()];
		for (int i = 0; i < taskIds.size(); i++) {
			taskIdArgs[i] = String.valueOf(taskIds.get(i));
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = getContentResolver();
		for (String taskIdFilter : taskIdFilters) {
			// Collects the serverTaskDetailId values already stored for these tasks, so known
			// details are skipped without one query each.
			Cursor serverTaskDetailCursor = resolver.query(QPIPhoneProvider.TASK_DETAIL_URI,
					new String[] { "serverTaskDetailId" }, "serverTaskId in ("
							+ buildPlaceholders(taskIdArgs.length) + ")", taskIdArgs, null);
			serverTaskDetailCursor.moveToFirst();
			List<String> serverTaskDetailIDLocalList = new ArrayList<String>();
			while (!serverTaskDetailCursor.isAfterLast()) {
				serverTaskDetailIDLocalList.add(serverTaskDetailCursor.getString(0));
				serverTaskDetailCursor.moveToNext();
			}
			serverTaskDetailCursor.close();

			InputStream is = xmlParseTool.openUrlStream(
					"http://203.0.113.10:5902/qpi/sync_SyncDailyTask_getTaskDetailListTI.do?taskId=" + taskIdFilter, true);
			List<InspectionRecord> taskDetailBeans = xmlParseTool.parseTaskDetailList(is);
			// The stream is closed once parsing has built the list of inspection records.
			is.close();
			String serverTaskId = "";
			String serverTaskDetailId = "";
			String submitTime, checkerAccount, checkType, record, attachments, conclusion, opinion, reCheckerAccountName, punishAccountName, problemTypeId, problemTypeName, isFirst = "";
			boolean hasLocalTaskDetail = false;
			Cursor cursor = null;
			for (InspectionRecord taskDetail : taskDetailBeans) {
				serverTaskDetailId = taskDetail.getServerTaskDetailId();
				// Details found in the list gathered above are skipped. The rest are queried again
				// by their own id alone.
				hasLocalTaskDetail = serverTaskDetailIDLocalList.contains(serverTaskDetailId);
				if (!hasLocalTaskDetail) {
					serverTaskDetailId = taskDetail.getServerTaskDetailId();
					cursor = resolver.query(QPIPhoneProvider.TASK_DETAIL_URI, null, "serverTaskDetailId"
							+ " = ?", new String[] { String.valueOf(serverTaskDetailId) }, null);
					// The flag turns true when the query finds no row, so the block below inserts
					// only details that are absent locally.
					hasLocalTaskDetail = cursor.getCount() > 0 ? false : true;
					if (hasLocalTaskDetail) {
						ContentValues values = new ContentValues();
						serverTaskId = taskDetail.getServerTaskId();
						values.put("serverTaskId", serverTaskId);
						values.put("serverTaskDetailId", taskDetail.getServerTaskDetailId());
						submitTime = taskDetail.getSubmitTime();
						values.put("submitTime", submitTime);
						checkerAccount = taskDetail.getCheckerAccount();
						values.put("checkerAccount", checkerAccount);
						values.put("checkerName", taskDetail.getCheckerName());
						checkType = taskDetail.getCheckType();
						values.put("checkType", checkType);
						record = taskDetail.getRecord();
						values.put("record", record);

						values.put("taskDeadline", taskDetail.getDeadline());

						attachments = taskDetail.getAttachments();
						values.put("attachments", attachments);
						if (!"1".equals(attachments) && !AppUtils.isEmpty(taskDetail.getFileId())) {
						}
						conclusion = taskDetail.getConclusion();
						values.put("conclusion", conclusion);
						opinion = taskDetail.getOpinion();
						values.put("opinion", opinion);
						values.put("toPunishScore", taskDetail.getToPunishScore());
						// 复核员姓名
						reCheckerAccountName = taskDetail.getReCheckerAccountName();
						values.put("reCheckerAccountName", reCheckerAccountName);
						// 处罚人员姓名
						punishAccountName = taskDetail.getPunishPerson();
						values.put("punishAccountName", punishAccountName);

						values.put("userAccount", taskDetail.getUserAccount());

						values.put("sync", "1");

						// 问题类型
						problemTypeId = taskDetail.getProblemTypeId();
						values.put("problemTypeId", problemTypeId);
						problemTypeName = taskDetail.getProblemTypeName();
						values.put("problemTypeName", problemTypeName);

						String fileId = taskDetail.getFileId();
						values.put("fileId", fileId);
						isFirst = taskDetail.getIsFirst();

						// An empty first-check marker is stored as "".
						if (AppUtils.isEmpty(isFirst)) {
							isFirst = "";
						}
						values.put("taskDetailIsFirst", isFirst);

						// File ids gather across calls in fileIdsToDownload, which never contains
						// the same id twice.
						if (!AppUtils.isEmpty(fileId) && !fileIdsToDownload.contains(fileId)) {
							fileIdsToDownload.add(fileId);
						}

						operations.add(ContentProviderOperation.newInsert(QPIPhoneProvider.TASK_DETAIL_URI)
								.withValues(values).build());
					}

				}
			}
		}
		// 更新数据
		resolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
		isSuccess = true;
		return isSuccess;
	}

	/**
	 * Sends one decision for one row to the server and stores the resulting status locally. itemId
	 * is the row _id, resolved to a task through taskIdMap.
	 */
	class ApproveTask extends AsyncTask<String, Void, Integer> {
		private int approveType = -1;
		private int itemId = -1;
		private String reason = null;

		public ApproveTask(int approveType, int itemId, String reason) {
			super();
			this.approveType = approveType;
			this.itemId = itemId;
			this.reason = reason;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog.dismiss();
			} else {
				initProgressDialog();
			}
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			return approve(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showApproveResult(result);
		}

		/**
		 * The approval record supplies both the post URL and the close record id. READED sends
		 * state "2". AGREED sends state "3", plus rejectCause when a reason is given. Other types
		 * send no state.
		 */
		protected Integer approve(String... params) {
			String userId;
			String state;
			String sendUrl;
			String closeTaskId;
			String closeTaskRecordId;
			CloseTaskApproval taskApproval = null;
			Integer approveResult = 0;
			try {
				closeTaskId = taskIdMap.get(String.valueOf(itemId));
				taskApproval = mSQLiteManage.getCloseTaskById(closeTaskId);
				userId = QPIApplication.getPreference("userId", "");
				sendUrl = taskApproval.getCloseTaskRepurl();
				closeTaskRecordId = taskApproval.getCloseTaskRecordId();
				Map<String, String> nvps = new HashMap<String, String>();
				nvps.put("closeRecordId", closeTaskRecordId);
				nvps.put("submitUserId", userId);
				if (approveType == APPROVE_STATUS_READED) {
					state = "2";
					nvps.put("state", state);
				} else if (approveType == APPROVE_STATUS_AGREED) {
					state = "3";
					nvps.put("state", state);
					if (reason != null) {
						nvps.put("rejectCause", reason);
					}
				}
				InputStream is = AppUtils.httpPost(sendUrl, nvps);
				// Returning -1 here skips the status update, so the record keeps its previous
				// status.
				if (is == null) { // no answer (offline, or an HTTP error): the failure toast
					return -1;
				}
				approveResult = xmlParseTool.parseStateCode(is);
				is.close();
				// 0 stores AGREED for a READED request and DENIED for an AGREED request. -2 stores
				// APPROVED and -4 stores EXCEPTION. Any other code, such as -1 or -3, stores
				// READED.
				if (approveResult == 0) {
					if (approveType == APPROVE_STATUS_READED) {
						taskApproval.setApproveStatus(APPROVE_STATUS_AGREED);
					} else if (approveType == APPROVE_STATUS_AGREED) {
						taskApproval.setApproveStatus(APPROVE_STATUS_DENIED);
					}
				} else if (approveResult == -2) {
					taskApproval.setApproveStatus(APPROVE_STATUS_APPROVED);
				} else if (approveResult == -4) {
					taskApproval.setApproveStatus(APPROVE_STATUS_EXCEPTION);
				} else {
					taskApproval.setApproveStatus(APPROVE_STATUS_READED);
				}
				mSQLiteManage.updateCloseTaskApprove(taskApproval);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return approveResult;
		}

		/**
		 * Shows one toast per known code. Code 0 toasts only for READED and AGREED requests.
		 * notifyDataSetChanged then rebinds the rows, so each label is rebuilt from the stored
		 * status without a new query.
		 */
		protected void showApproveResult(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result == 0) {
				if (approveType == APPROVE_STATUS_READED) {
					Toast.makeText(TaskApproveActivity.this, "同意成功", Toast.LENGTH_SHORT).show();
				} else if (approveType == APPROVE_STATUS_AGREED) {
					Toast.makeText(TaskApproveActivity.this, "拒绝成功", Toast.LENGTH_SHORT).show();
				}
			} else if (result == -1) {
				Toast.makeText(TaskApproveActivity.this, "审核失败", Toast.LENGTH_SHORT).show();
			} else if (result == -2) {
				Toast.makeText(TaskApproveActivity.this, "他人已审核", Toast.LENGTH_SHORT).show();
			} else if (result == -3) {
				Toast.makeText(TaskApproveActivity.this, "审核异常", Toast.LENGTH_SHORT).show();
			} else if (result == -4) {
				Toast.makeText(TaskApproveActivity.this, "查询不到该记录", Toast.LENGTH_SHORT).show();
			}
			listViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Makes sure detail rows for the clicked task exist locally, then opens the detail screen for
	 * the row id.
	 */
	private class ViewDetailTask extends AsyncTask<Void, Void, Boolean> {
		private long itemId = -1;

		public ViewDetailTask(long itemId) {
			super();
			this.itemId = itemId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog.dismiss();
			} else {
				initProgressDialog();
			}
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return checkTaskDetail(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			openDetail(result);
		}

		protected Boolean checkTaskDetail(Void... params) {
			// -1 is only the default; rows pass their real _id.
			if (itemId == -1) {
				return false;
			}
			ContentResolver resolver = getContentResolver();
			String taskId = taskIdMap.get(String.valueOf(itemId));
			if (taskId != null) {
				String where = "serverTaskDetailId= ?";
				// Looks for a detail row whose id equals the approval's close record id. When none
				// exists, it downloads the details for this task through syncTaskDetails and only
				// logs any failure.
				String[] whereArgs = new String[] { String.valueOf(mSQLiteManage.getCloseTaskRecordId(taskId)) };
				Cursor taskDetailCursor = resolver.query(QPIPhoneProvider.TASK_DETAIL_URI, null, where, whereArgs,
						"submitTime desc");
				boolean moveToFirst = taskDetailCursor.moveToFirst();
				if (!moveToFirst) {
					if (!taskDetailCursor.isClosed()) {
						taskDetailCursor.close();
					}
					List<String> taskIds = new ArrayList<String>();
					taskIds.add(taskId);
					try {
						syncTaskDetails(taskIds);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}
			}
			// Returns true whenever itemId is set, even if the task was unmapped or the sync
			// failed, so the detail screen opens either way.
			return true;
		}

		protected void openDetail(Boolean result) {
			progressDialog.dismiss();
			if (result) {
				Intent intent = null;
				intent = new Intent(TaskApproveActivity.this, QPIPendingTaskDetailActivity.class);
				// The extra carries the row _id, not the serverTaskId.
				intent.putExtra("qpi id extra name", itemId);
				startActivityForResult(intent, REQUEST_TASK_DETAIL);
			}
		}
	}

	/**
	 * Binds task rows from the provider to list items, looking up the matching approval for each
	 * row to pick its label and buttons. The adapter is created with auto-requery enabled and no
	 * initial cursor.
	 */
	private class TaskListAdapter extends CursorAdapter {
		private LayoutInflater inflater = null;

		public TaskListAdapter(Context context) {
			super(context, null, true);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			if (inflater == null) {
				inflater = (LayoutInflater) TaskApproveActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			View view = inflater.inflate(R.layout.main_task_list_item, parent, false);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView tvQPIData = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
			tvQPIData.setBackgroundResource(R.color.qpi_id_bg);

			String categoryTypeTmp = cursor.getString(cursor.getColumnIndex("categorySubdivesion"));
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_task_list_item_Title);
			tvTitle.setText(categoryTypeTmp);

			TextView tvSyn = (TextView) view.findViewById(R.id.tvSyn);
			tvSyn.setBackgroundColor(getResources().getColor(R.color.transparent));
			tvSyn.setVisibility(View.VISIBLE);
			String submitTime = cursor.getString(cursor.getColumnIndex("endTime"));
			String timeToShow = submitTime;
			// For timestamps of the form yyyy-MM-dd..., substring(5, 10) keeps the MM-dd part.
			// Strings of length five or less are shown unchanged.
			if (submitTime != null && submitTime.length() > 5) {
				timeToShow = submitTime.substring(5, 10);
			}
			tvSyn.setText(timeToShow);

			View vTaskListItemVerticalLineLeft = view.findViewById(R.id.v_task_list_item_vertical_line_left);
			vTaskListItemVerticalLineLeft.setVisibility(View.VISIBLE);
			TextView tvTaskListItemMiddle = (TextView) view.findViewById(R.id.tv_task_list_item_middle);
			String tmpTaskScore = cursor.getString(cursor.getColumnIndex("score"));
			tvTaskListItemMiddle.setText(tmpTaskScore);

			TextView tvTaskListItemRight = (TextView) view.findViewById(R.id.tv_task_list_item_right);
			String tmpFrequency = cursor.getString(cursor.getColumnIndex("frequece"));
			tvTaskListItemRight.setText(tmpFrequency);
			// A null frequency shows the "nothing" string resource in place of an empty text.
			if (tmpFrequency == null) {
				tvTaskListItemRight.setText(R.string.nothing);
			}
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			String taskId = cursor.getString(cursor.getColumnIndex("serverTaskId"));
			// Filling the map here is what lets the buttons and item clicks find this row's task
			// later.
			taskIdMap.put(String.valueOf(id), taskId);
			Button btnQualified = (Button) view.findViewById(R.id.btn_task_list_item_qualified);
			btnQualified.setText("同意");
			// Both buttons receive the row id. The right button's text, set further down, later
			// decides whether a tap deletes or denies.
			btnQualified.setOnClickListener(new ButtonClickListener(id));

			Button btnRectification = (Button) view.findViewById(R.id.btn_task_list_item_rectification);
			btnRectification.setOnClickListener(new ButtonClickListener(id));
			btnRectification.setText("拒绝");

			// The lookup needs an approval for every listed task. The load query only returns
			// tasks whose serverTaskId came from the stored approvals.
			CloseTaskApproval approval = mSQLiteManage.getCloseTaskById(taskId);

			submitTime = cursor.getString(cursor.getColumnIndex("submitTime"));
			timeToShow = submitTime;
			if (submitTime != null && submitTime.length() > 5) {
				timeToShow = submitTime.substring(5, 10);
			}
			TextView tvReadStatus = (TextView) view.findViewById(R.id.tv_task_list_item_read_status);
			tvReadStatus.setBackgroundColor(getResources().getColor(R.color.transparent));
			tvReadStatus.setText(timeToShow);
			tvReadStatus.setTextColor(getResources().getColor(R.color.lightgrey));
			// The submit time is set on the read-status view, but the view is then hidden.
			tvReadStatus.setVisibility(View.GONE);
			// NEW and READED show the new-request label with both buttons. AGREED, DENIED and
			// APPROVED hide the agree button and relabel the other button as delete.
			if (approval.getApproveStatus() == APPROVE_STATUS_NEW) {
				tvQPIData.setText("新申请");
				btnQualified.setVisibility(View.VISIBLE);
				btnRectification.setVisibility(View.VISIBLE);
				btnRectification.setText("拒绝");
			} else if (approval.getApproveStatus() == APPROVE_STATUS_READED) {
				tvQPIData.setText("新申请");
				btnQualified.setVisibility(View.VISIBLE);
				btnRectification.setVisibility(View.VISIBLE);
				btnRectification.setText("拒绝");
			} else if (approval.getApproveStatus() == APPROVE_STATUS_AGREED) {
				tvQPIData.setText("已确认");
				btnQualified.setVisibility(View.GONE);
				btnRectification.setText(R.string.delete);
			} else if (approval.getApproveStatus() == APPROVE_STATUS_DENIED) {
				tvQPIData.setText("已拒绝");
				btnQualified.setVisibility(View.GONE);
				btnRectification.setText(R.string.delete);
			} else if (approval.getApproveStatus() == APPROVE_STATUS_APPROVED) {
				tvQPIData.setText("已审核");
				btnQualified.setVisibility(View.GONE);
				btnRectification.setText(R.string.delete);
			}
		}

		class ButtonClickListener implements View.OnClickListener {
			final long itemid;

			public ButtonClickListener(long itemid) {
				super();
				this.itemid = itemid;
			}

			@Override
			public void onClick(View v) {
				// The agree button always sends APPROVE_STATUS_READED. The other button's current
				// text picks between the delete confirmation and the reason dialog.
				switch (v.getId()) {
				case R.id.btn_task_list_item_qualified:
					new ApproveTask(APPROVE_STATUS_READED, (int) itemid, null).execute();
					break;
				case R.id.btn_task_list_item_rectification:
					CharSequence str = ((Button) v).getText();
					if (getString(R.string.delete).equals(str)) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(TaskApproveActivity.this);
						dialog.setMessage(R.string.ok_to_delete_approve);
						dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Deletes the local approval, then reloads. The task row drops out
								// because the load query only includes ids from stored approvals.
								mSQLiteManage.deleteCloseTaskApprove(taskIdMap.get(String.valueOf(itemid)));
								reloadTasks();
							}
						});

						dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alertDialog = dialog.create();
						alertDialog.show();
					} else {
						// Deny path: after the user confirms, the typed reason, possibly empty, is
						// sent as rejectCause with type APPROVE_STATUS_AGREED.
						View reasonInputView = getLayoutInflater().inflate(R.layout.dialog_edittext, null);
						final EditText reasonInput = (EditText) reasonInputView
								.findViewById(R.id.edt_approve_deny_reason);
						new AlertDialog.Builder(TaskApproveActivity.this).setTitle("请填写拒绝理由")
								.setIcon(android.R.drawable.ic_dialog_info).setView(reasonInputView)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										new ApproveTask(APPROVE_STATUS_AGREED, (int) itemid, reasonInput.getText()
												.toString()).execute();
									}
								}).setNegativeButton("取消", null).show();
					}
					break;
				default:
					break;

				}
			}
		}
	}

	/**
	 * Every call starts a new LoadTasksTask, so a resume, a broadcast and a detail result can each
	 * trigger a separate load.
	 */
	private void reloadTasks() {
		new LoadTasksTask().execute();
	}

	/**
	 * Builds a comma-separated list of count question marks for SQL IN clauses; for example, 3
	 * gives "?,?,?" and 0 gives "".
	 */
	private static String buildPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}
}
