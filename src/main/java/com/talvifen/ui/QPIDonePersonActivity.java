/*
 * Lets the user pick a colleague to pass a finished inspection task on to, then saves or submits
 * the task. A left list of three position filters drives PersonQueryTask. That task reloads
 * colleagues from the provider into the right list and preselects one into qpiPerson; tapping a
 * person overrides that choice. The submit button then branches on the intent's type. Type 0
 * writes the detail, attachments and task status locally through SubmitRecordTask. Type 1 fills
 * the choice into the detail and task and hands them, with the score LoadEvalScoreTask read, to
 * TaskSubmitter.
 */
package com.talvifen.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.TaskSubmitter;
import com.talvifen.model.UserInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiTask;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.InspectionDetail;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * 完成任务供选择上级的类
 * 
 */
public class QPIDonePersonActivity extends BaseFlingActivity {
	/**
	 * 同事List
	 */
	private ArrayList<UserInfo> persons = null;

	private BaseAdapter personAdapter = null;
	/**
	 * 用户账号
	 */
	private String mUserAccount = null;
	/**
	 * The colleague the task goes to; it is null until PersonQueryTask preselects one, and submit
	 * does nothing while it is null. It is not reset between queries, so a choice survives a
	 * change of position filter unless a later list holds the task's original user.
	 */
	private UserInfo qpiPerson = null;
	/**
	 * Server id of an existing task detail, taken from the InspectionRecord extra; when empty,
	 * SubmitRecordTask inserts a new detail row instead of updating one.
	 */
	private String taskDetalId = null;
	
	/**
	 * Local file paths passed in. Each path with a nonzero media type becomes an attachment row,
	 * and any entry marks the detail as having attachments.
	 */
	private ArrayList<String> attachments = null;
	private InspectionDetail taskRecord = null;
	
	private InspectionRecord detail = null;
	
	private ListView personList = null;
	private TextView tvQpiPerson = null;
	
	private String userName = null;
	
	private ListView positionListView = null;
	/**
	 * 职位数组
	 */
	private int[] positions = null;
	
	private BaseAdapter positionAdapter = null;
	/**
	 * Index into positions of the highlighted filter row; PositionAdapter paints this row, and a
	 * click on it again is ignored.
	 */
	private int selectedPosition = 0;
	/**
	 * String resource id of the active filter, which queryColleagues matches to choose the
	 * relationship codes; onCreate starts it at the first entry of positions.
	 */
	private int positionFilter = -1;
	/**
	 * 当前用户userId
	 */
	private String mUserId = null;
	private ProjectInfo selectedProject = null;
	/**
	 * Read from the intent: 0 saves locally through SubmitRecordTask, 1 submits through
	 * TaskSubmitter.
	 */
	private int type = 0;
	private String qpiId = null;
	private QpiTask task = null;
	/**
	 * Company score for qpiId, sent with a type 1 submit; it stays "0" until LoadEvalScoreTask
	 * finds a row.
	 */
	private String evalScore = "0";
	
	/**
	 * Shared by both lists and told apart by parent. Each row's tag holds its TextView, whose own
	 * tag holds the UserInfo or the position's string resource id, as set in the adapters'
	 * getView.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (parent == personList) {
				UserInfo person = (UserInfo) ((TextView) view.getTag()).getTag();
				tvQpiPerson.setText(person.getUserName());
				qpiPerson = person;
			} else if (parent == positionListView) {
				// Tapping the current filter again runs no query. Example: tapping row 2 sets
				// selectedPosition to 2 and positionFilter to function_interface, so the reload
				// keeps only relationship '5'.
				if (pos != selectedPosition) {
					selectedPosition = pos;
					positionAdapter.notifyDataSetChanged();
					TextView tv = (TextView) view.getTag();
					positionFilter = (Integer) tv.getTag();
					new PersonQueryTask().execute();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qpi_person);

		// Without an intent the screen finishes at once. Otherwise extras are read first and the
		// filter is reset to the first position. initViews must run before PersonQueryTask,
		// because the query uses mUserId and its result fills tvQpiPerson and personAdapter, all
		// set there.
		final Intent intent = getIntent();
		if (intent != null) {
			type = intent.getIntExtra("COMPANY QPI PERSON TASK TYPE EXTRA NAME", 0);
			
			taskRecord = (InspectionDetail) intent.getSerializableExtra("QPI TASK RECORD EXTRA NAME");
			// Only type 1 reads the QPI id, task and project, and only type 1 loads the evaluation
			// score in the background.
			if(type == 1){
				qpiId = intent.getStringExtra("COMPANY TASK QPI ID EXTRA NAME");
				task = (QpiTask) intent.getSerializableExtra("QPI TASK EXTRA NAME");
				selectedProject = (ProjectInfo) intent.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
				
				new LoadEvalScoreTask().execute(qpiId);
			}
			detail = (InspectionRecord)intent.getSerializableExtra("QPI TASK DETAIL EXTRA NAME");
			if(detail != null) {
				taskDetalId = detail.getServerTaskDetailId();
			}
			attachments = intent.getStringArrayListExtra("QPI TASK ATTACHMENT EXTRA NAME");
			positionFilter = R.string.under_upper;
			selectedPosition = 0;

			initPositions();
			initViews();
			new PersonQueryTask().execute();
		} else {
			finish();
		}
	}

	/**
	 * Order matters here: index 0 equals the positionFilter set in onCreate and the
	 * selectedPosition of 0, so the first row starts out both highlighted and applied.
	 */
	private void initPositions() {
		positions = new int[3];
		positions[0] = R.string.under_upper;
		positions[1] = R.string.project_interface;
		positions[2] = R.string.function_interface;
	}
	
	private void initViews() {
		TextView titleTV = (TextView) findViewById(R.id.tvTitle);
		titleTV.setText(R.string.qpi_person_distribution);
		Button rightBtn = (Button) findViewById(R.id.btnRight);
		rightBtn.setText(R.string.submit);
		findViewById(R.id.searchSelectIcon).setVisibility(View.GONE);
		tvQpiPerson = (TextView) findViewById(R.id.tvQpiPerson);
		// The current account, display name and user id come from shared preferences. mUserId
		// scopes the colleague query, and the name and account make up the fallback person.
		SharedPreferences sp = QPIApplication.sharedPreferences;
		mUserAccount = sp.getString("userAccount", null);
		userName = sp.getString("userName", null);
		mUserId = sp.getString("userId", null);

		personList = (ListView) findViewById(R.id.personList);
		personAdapter = new PersonAdapter();
		personList.setAdapter(personAdapter);
		personList.setOnItemClickListener(onItemClickListener);

		positionListView = (ListView) findViewById(R.id.projectList);
		positionAdapter = new PositionAdapter();
		positionListView.setAdapter(positionAdapter);
		positionListView.setOnItemClickListener(onItemClickListener);
	}
	
	private class LoadEvalScoreTask extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			
			return loadEvalScore(params);
		}
		
		/**
		 * Reads companyScore from the first QPI list row whose qpiId matches. An empty id, no row
		 * or no cursor leaves evalScore unchanged. It returns null because the result lands in the
		 * field.
		 */
		protected Void loadEvalScore(String... params) {
			if(params != null && params.length > 0) {
				String id = params[0];
				if(!AppUtils.isEmpty(id)) {
					ContentResolver cr = getContentResolver();
					String selection = "qpiId=?";
					Cursor cursor = cr.query(QPIPhoneProvider.QPI_LIST_URI, 
							new String[]{"companyScore"}, selection, new String[]{id}, null);
					if(cursor != null) {
						cursor.moveToFirst();
						if (!cursor.isAfterLast()) {
							evalScore = cursor
									.getString(cursor
											.getColumnIndex("companyScore"));
						}
						cursor.close();
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * 
	 * 保存任务办理过程的AsyncTask
	 */
	private class SubmitRecordTask extends  AsyncTask<Void, Void, Cursor> {
		/**
		 * Writes the task detail, attachments and task status to the local provider. The activity
		 * then finishes with RESULT_OK, or RESULT_CANCELED if a write failed.
		 */
		private String serverID = null;
		private String record = null;
		private String conclusion = null;
		private long id = -1;
		private boolean saveFailed = false;

		public SubmitRecordTask(String record, String conclusion) {
			this.record = record;
			this.conclusion = conclusion;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return saveRecord(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			finishWithResult(result);
		}
		
		/**
		 * Runs on the background thread. It first reads the checker's name from the users table
		 * and the task row's sync value into inspect. It then writes the detail, the recording
		 * attachment, the task status and the file attachments, in that order. Any exception in
		 * the write steps sets saveFailed, and earlier writes are not undone. It always returns
		 * null.
		 */
		protected Cursor saveRecord(Void... params) {
			String inspect = "";
			id = taskRecord.getId();
			int taskType = taskRecord.getType();
			serverID = taskRecord.getServerID();
			// The checker is the account in shared preferences; its name stays an empty string
			// when no users row matches.
			String checkerAccount = QPIApplication.sharedPreferences.getString("userAccount", null);
			String checkerName = "";
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(QPIPhoneProvider.USERS_URI,
					new String[] { "userName", "userId" },
					" userAccount = ? ", 
							new String[] { String.valueOf(checkerAccount) }, null);
			if (cursor != null && !cursor.isClosed()) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					checkerName = cursor.getString(0);
				}
			}
			cursor.close();
			String projectManagerAccount = null;
			// Only the first column, sync, is used: a value of "3" or "4" later makes the task's
			// sync "3".
			Cursor cursor2 = cr.query(QPIPhoneProvider.TASK_URI, new String[] {
					"sync", "originaluserAccount" }, 
					"_id = " + id, null, null);
			cursor2.moveToFirst();
			if (!cursor2.isAfterLast()) {
				inspect = cursor2.getString(0);
			}
			cursor2.close();

			Cursor cursor3 = cr.query(QPIPhoneProvider.TASK_URI, new String[] { "checkerAccount" },
					"_id = " + id, null, null);

			cursor3.moveToFirst();
			if (!cursor3.isAfterLast()) {
				projectManagerAccount = cursor3.getString(0);
			}
			if (projectManagerAccount == null) {
			}
			cursor3.close();
			String reCheckerName = qpiPerson.getUserName();
			String reCheckerAccount = qpiPerson.getUserAccount();
			try {
				SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String now = ft.format(new Date(System.currentTimeMillis()));
				String taskDetailId = taskDetalId;
				String fileID = detail.getFileId();
								
				// An existing detail id means the row is updated in place. In that case
				// attachments is set to "1" only when files exist and is otherwise left as stored.
				if (!AppUtils.isEmpty(taskDetailId)) {
					ContentValues values = new ContentValues();
					values.put("userAccount",
							checkerAccount);
					values.put("checkerAccount",
							checkerAccount);
					values.put("record", record);
					
					if (attachments != null
							&& attachments.size() > 0) {
						values.put("attachments", "1");
					}
					values.put("conclusion", conclusion);
					values.put("reCheckerAccountName",
							reCheckerName);
					values.put("reCheckerAccount",
							reCheckerAccount);
					values.put("checkType", detail.getCheckTypeStr());
					values.put("checkerName", checkerName);
					values.put("sync", "0");
					values.put("status", String.valueOf(3));
					values.put("fileId", fileID);
					String where = "serverTaskDetailId = ? ";
					cr.update(QPIPhoneProvider.TASK_DETAIL_URI, values, where, new String[] { taskDetailId });
				} else {
					// A new detail gets a fresh UUID, which the attachment rows below then
					// reference. It also gets the submit time and the app's last known location,
					// which is empty when no application instance exists.
					ContentValues values = new ContentValues();
					values.put("serverTaskId", serverID);
					values.put("userAccount", checkerAccount);
					taskDetailId = AppUtils.generateUuid();
					values.put("serverTaskDetailId",
							taskDetailId);
					values.put("submitTime", now);
					values.put("checkerAccount",
							checkerAccount);
					values.put("record", record);
					if (attachments != null
							&& attachments.size() > 0) {
						values.put("attachments",
								"1");
					} else {
						values.put("attachments",
								"0");
					}
					values.put("conclusion",
							conclusion);
					values.put("reCheckerAccountName",
							reCheckerName);
					values.put("reCheckerAccount", reCheckerAccount);
					values.put("checkType", detail.getCheckTypeStr());
					values.put("checkerName", checkerName);
					values.put("fileId", fileID);
					values.put("sync", "0");
					values.put("status",
							String.valueOf(3));

					String longitude = "";
					String latitude = "";
					QPIApplication app = QPIApplication.getInstance();
					if (app != null) {
						longitude = app.getLongitude();
						latitude = app.getLatitude();
					}
					values.put("latitude", latitude);
					values.put("longitude",
							longitude);
					cr.insert(QPIPhoneProvider.TASK_DETAIL_URI, values);
				}

				// 录音附件
				if (!AppUtils.isEmpty(fileID)) {
					// The recording attachment is added once per fileId: an existing row with that
					// fileId skips the insert, so resubmitting does not duplicate it. Its local
					// path is the fileId with an .amr extension.
					Cursor atchCursor = cr.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, null,
							"fileId=?", new String[] { fileID }, null);
					if (atchCursor.getCount() <= 0) {
						ContentValues v = new ContentValues();
						v.put("serverTaskDetailId", taskDetailId);
						v.put("attachmentType", "ATTACHMENT_TYPE_QPI_RECORD");
						v.put("userAccount", mUserAccount);
						v.put("localPath", fileID + ".amr");
						v.put("status", "3");
						v.put("type", String.valueOf(3));
						v.put("fileId", fileID);
						v.put("size", "0");
						v.put("unloadFlag", "0");
						v.put("doModified", "0");
						cr.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, v);
					}
					atchCursor.close();
				}

				// Task status becomes "3" when the chosen person is the current user and "2"
				// otherwise; inspector is set only when the chosen account is non-empty and
				// differs from the checker.
				if (taskType != 0) {
					ContentValues values = new ContentValues();
					if(qpiPerson != null && mUserAccount.equals(qpiPerson.getUserAccount())) {
						values.put("status",
							String.valueOf(3));
					} else {
						values.put("status",
								String.valueOf(2));
					}
					if (!AppUtils.isEmpty(reCheckerAccount)
							&& !reCheckerAccount.equals(checkerAccount)) {
						values.put("inspector",
								reCheckerName);
					}
					values.put("submitTime", now);
					if ("".equals("")) {
						values.put("sync",
								"0");
					} else {
						values.put("sync",
								"3");
					}

					// A task whose stored sync was "4" or "3" gets sync "3" instead of the "0" set
					// above.
					if (inspect.equals("4")
							|| inspect.equals("3")) {
						values.put("sync", "3");
					}
					String where = "_id = " + String.valueOf(id);
					cr.update(QPIPhoneProvider.TASK_URI, values, where, null);
				}
				// Each file whose media type is nonzero gets its own row with a new fileId, tied
				// to taskDetailId. Paths containing "self_modified_" are flagged with doModified
				// "1", and files of type 0 are skipped.
				if(attachments != null && attachments.size() > 0) {
					for (int i = 0; i < attachments.size(); i++) {
						String attachment = attachments.get(i);
						int type = AppUtils.getMediaType(attachment);
						if (0 != type) {
							ContentValues v = new ContentValues();
							v.put("serverTaskDetailId", taskDetailId);
							v.put("attachmentType",
									"QPI_ATTACHMENT");
							v.put("userAccount", checkerAccount);
							v.put("localPath", attachment);
							v.put("status", "3");
							v.put("type", String.valueOf(type));
							v.put("fileId", AppUtils.generateUuid());
							v.put("size", "0");
							
							String selfModifiedFlag = "0";
							if(attachment.contains("self_modified_")) {
								selfModifiedFlag = "1";
							}
							v.put("doModified", selfModifiedFlag);
							
							cr.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, v);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				saveFailed = true;
			}
			return null;
		}

		/**
		 * Returns the task row id to the caller; RESULT_CANCELED signals that a write step threw.
		 */
		protected void finishWithResult(Cursor result) {
			Intent intent = new Intent();
			intent.putExtra("qpi id extra name", id);
			setResult(saveFailed ? RESULT_CANCELED : RESULT_OK, intent);
			
			finish();
		}
	}
	
	public void onBtnBackClicked(View v) {
		finish();
	}
	
	public void onBtnRightClicked(View v) {
		// Nothing happens until a person has been preselected or tapped.
		if(qpiPerson == null) {
			return;
		}
		if(type == 0) {
			new SubmitRecordTask(detail.getRecord(), detail.getConclusion()).execute();
		} else if(type == 1) {
			// For type 1 the chosen person and the status go into the detail and task objects, and
			// TaskSubmitter does the submission with the project and score. Status is "3" when the
			// user picks themself and "2" otherwise, the same rule saveRecord uses.
			detail.setReCheckerAccount(qpiPerson.getUserAccount());
			detail.setReCheckerAccountName(qpiPerson.getUserName());
			if(qpiPerson != null && mUserAccount.equals(qpiPerson.getUserAccount())) {
				task.setStatus(String.valueOf(3));
			} else {
				task.setStatus(String.valueOf(2));
			}
			new TaskSubmitter(task, detail,
					attachments, QPIDonePersonActivity.this,
					selectedProject, qpiId, evalScore, null).execute();
		}
	}
	
	@Override
	public void onReady() {
		super.onReady();
		super.finish();
	}

	private class PersonQueryTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryColleagues(params);
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			showPersons(result);
		}
		
		/**
		 * Always limits the query to the current user's colleagues, and the filter adds
		 * relationship codes: first position '0','1','3', second '4', third '5'. An unknown filter
		 * logs and queries without a relationship clause.
		 */
		protected Cursor queryColleagues(Void... params) {
			String where = "userId =? ";
			
			if (positionFilter == R.string.under_upper) {
				where += " AND relationship  IN ('0','1','3') ";
			} else if (positionFilter == R.string.project_interface) {
				where += " AND relationship  IN ('4') ";
			} else if (positionFilter == R.string.function_interface) {
				where += " AND relationship  IN ('5') ";
				
			} else {
				Log.v("error", "error happen!");
			}
			Cursor cursor = getContentResolver().query(
					QPIPhoneProvider.COLLEAGUE_URI, new String[] { "userName",
							"userAccount", "userId", "relationship" }, 
							where, new String[] { String.valueOf(mUserId) }, null);
			
			return cursor;
		}
		
		/**
		 * Rebuilds persons in place from the cursor on the UI thread. The task's original user is
		 * always preselected when present. Otherwise the first row with relationship '1' is taken,
		 * but only if nothing is chosen yet. With no match the current user becomes the person, so
		 * after a non-null cursor qpiPerson is always set.
		 */
		protected void showPersons(Cursor cursor) {
			if(cursor == null || cursor.isClosed()) {
				return;
			}
			
			if(persons == null) {
				persons = new ArrayList<UserInfo>();
			}
			persons.removeAll(persons);
			UserInfo person = null;
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				person = new UserInfo();
				person.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
				person.setUserAccount(cursor
								.getString(cursor.getColumnIndex("userAccount")));
				person.setUserid(cursor.getString(cursor.getColumnIndex("userId")));
				persons.add(person);
				if(person.getUserAccount().equals(taskRecord.getOriUser())) {
					qpiPerson = person;
				} else if(qpiPerson == null && "1".equals(cursor.getString(cursor.getColumnIndex("relationship")))) {
					qpiPerson = person;
				}
				cursor.moveToNext();
			}

			cursor.close();
			if(qpiPerson == null) {
				qpiPerson = new UserInfo();
				qpiPerson.setUserName(userName);
				qpiPerson.setUserAccount(mUserAccount);
			}
			tvQpiPerson.setText(qpiPerson.getUserName());
			personAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 
	 * 同事List适配器
	 */
	private class PersonAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		@Override
		public int getCount() {
			return persons != null ? persons.size() : 0;
		}

		/**
		 * Returns the position, not the UserInfo; the click handler reads the person from the
		 * view tags.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			TextView tv = null;
			if (view == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = inflater.inflate(R.layout.qpi_person_list_item, null);
				tv = (TextView) view.findViewById(R.id.tv);
			} else {
				tv = (TextView) view.getTag();
			}
			
			UserInfo person = persons.get(position);
			tv.setText(person.getUserName());
			tv.setTag(person);
			view.setTag(tv);
			return view;
		}
	}
	
	private class PositionAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		@Override
		public int getCount() {
			return positions != null ? positions.length : 0;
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
		public View getView(int position, View view, ViewGroup parent) {
			TextView tv = null;
			if (view == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = inflater.inflate(R.layout.qpi_person_project_list_list_item, null);
				tv = (TextView) view.findViewById(R.id.tv);
			} else {
				tv = (TextView) view.getTag();
			}
			int p = positions[position];
			tv.setText(p);
			tv.setTag(p);
			view.setTag(tv);
			if(selectedPosition == position) {
				view.setBackgroundResource(R.color.project_list_view_selected_bg_color);
			} else {
				view.setBackgroundResource(R.drawable.qpi_person_project_text_item_bg);
			}
			return view;
		}
	}
}
