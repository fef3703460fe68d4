/*
 * Lets the user pick the colleague who will recheck an inspection task, then submits the task with
 * that person or hands the person back to the caller. onCreate reads the task data from intent
 * extras, builds the filter rows (initPositions), then wires the views (initViews). After that,
 * PersonQueryTask queries the colleague provider for the active filter and fills the person list.
 * positionFilter, selectedPosition, isRecentUse, persons and qpiPerson are shared by the click
 * listener, both adapters and the query task. Submitting runs SaveTaskRecordTask when type is 0
 * and TaskSubmitter when type is 1. In return mode (isReturn), tapping a person sends it back as
 * the result instead.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.TaskSubmitter;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiTask;
import com.talvifen.model.ScanRecord;
import com.talvifen.model.UserInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.task.TaskState;
import com.talvifen.util.AppUtils;
import com.talvifen.util.checkpoint.TaskLocationDao;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class QPIPersonActivity extends BaseFlingActivity {

	
	private TextView tvQpiPerson = null;
	private ListView positionList = null;
	private ListView personList = null;

	/**
	 * Colleague rows queried by PersonQueryTask; each row carries userName, userAccount,
	 * historyTime, projectId and relationship columns.
	 */
	private Uri mUri = QPIPhoneProvider.COLLEAGUE_URI;
	private LinearLayout searchLayout = null;
	private RelativeLayout rlPersonLayout = null;
	private TextView tvCancel = null;
	
	/**
	 * String resource ids of the filter rows. Each id is both the row label and the key
	 * PersonQueryTask compares positionFilter against.
	 */
	private int[] positions = null;
	private BaseAdapter positionAdapter = null;
	/**
	 * Index of the highlighted filter row, while positionFilter holds that row's resource id; the
	 * two must be changed together.
	 */
	private int selectedPosition = 0;
	private int positionFilter = -1;
	/**
	 * Backs PersonAdapter. onPostExecute refills it on every query, and the delete icon removes
	 * single entries.
	 */
	private ArrayList<UserInfo> persons = null;
	private BaseAdapter personAdapter = null;
	private String mUserAccount = null;
	private String mUserId = null;
	private String mUserName = null;
	/**
	 * Person written as rechecker on submit; initViews sets it to the signed-in user, so
	 * submitting without a pick assigns that user.
	 */
	private UserInfo qpiPerson = null;//qpi 人员
	private String taskDetalId = null;
	/**
	 * Picker mode: hides the submit button, drops the recent-use row and returns the tapped person
	 * as the activity result.
	 */
	private boolean isReturn;

	private ArrayList<String> attachments = null;
	private InspectionDetail taskRecord = null;
	private InspectionRecord detail = null;
	private ProjectInfo selectedProject = null;
	/**
	 * 0 submits through SaveTaskRecordTask, 1 through TaskSubmitter; for any other value the
	 * submit button only hides itself.
	 */
	private int type = 0;
	private String qpiId = null;
	private QpiTask task = null;
	private String evalScore = null;
	private PositionInfo position = null;
	private ProblemItem problemType = null;
	private MaintainTaskRecordManager qpiProjectTaskUtil;
	private EditText etSearch = null;
	private ProjectInfo project = null;
	private String projectId = null;
	/**
	 * Replaced by the intent extra in onCreate, so it is null when that extra is absent.
	 */
	private ArrayList<String> locationIdList = new ArrayList<String>();
	private boolean shouldAssign;
	private Button btnRight = null;
	/**
	 * Written by the background thread started in onCreate; SaveTaskRecordTask reads it only when
	 * the record id is not positive.
	 */
	private double coverageRate = 0;
	private TaskLocationDao checkPointUtil = null;
	//锁定的签到点扫码记录
	private ScanRecord mLocationScanRecord = new ScanRecord();
	/**
	 * True while the recent-use filter is active; PersonAdapter shows the per-row delete icon only
	 * then.
	 */
	private boolean isRecentUse = true;
	/**
	 * Allows a single automatic switch to the under_upper filter when a query comes back empty.
	 */
	private boolean isFirstComein = true;
	/**
	 * When not null, SaveTaskRecordTask submits one record per listed task id instead of the
	 * single taskRecord.
	 */
	private ArrayList<String> mSelectedTaskList = null;
	private ProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qpi_person);
		checkPointUtil = new TaskLocationDao(this);
		qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
		persons = new ArrayList<UserInfo>();
		Intent srcInent = getIntent();
		if (srcInent != null) {
				// project and selectedProject are read from the same extra; project supplies the
				// projectId fallback in PersonQueryTask, selectedProject is handed to the submit
				// paths.
				project = (ProjectInfo) srcInent.getSerializableExtra(
						"QPI SELECTED PROJECT LIST ID EXTRA NAME");
			type = srcInent.getIntExtra("COMPANY QPI PERSON TASK TYPE EXTRA NAME", 0);
			selectedProject = (ProjectInfo) srcInent
					.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
			detail = (InspectionRecord) srcInent
					.getSerializableExtra("QPI TASK DETAIL EXTRA NAME");
			isReturn = srcInent.getBooleanExtra("IS_RETURN", false);
			attachments = srcInent
					.getStringArrayListExtra("QPI TASK ATTACHMENT EXTRA NAME");
			projectId = srcInent.getStringExtra("QPI_PROJECT_ID_EXTRA");
			locationIdList = (ArrayList<String>) srcInent.getSerializableExtra("QPI_LOCATION_IDS");
			mLocationScanRecord = (ScanRecord) srcInent.getSerializableExtra("QPI_LOCATION_SCAN_TIME");
			mSelectedTaskList = srcInent.getStringArrayListExtra("QPI SELECTED ID EXTRA NAME");
			// Type 0 is the inspection-record path. It needs taskRecord, plus detail for the
			// fields SaveTaskRecordTask copies.
			if (type == 0) {

				taskRecord = (InspectionDetail) srcInent
						.getSerializableExtra("QPI TASK RECORD EXTRA NAME");
				if (detail != null) {
					taskDetalId = detail.getServerTaskDetailId();
				}
				final long taskCollumnId;
				// taskCollumnId is assigned inside the condition, so it is set only when
				// taskRecord is not null and the id is positive.
				if (taskRecord != null && (taskCollumnId = taskRecord.getId()) > 0) {
					//坐标巡查任务覆盖率属性传递
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Runs off the UI thread. Until it finishes, coverageRate keeps its
							// initial 0. The submit task reads the rate again itself.
							coverageRate = checkPointUtil.getCoverageRateById(taskCollumnId);
						}
					}).start();
				}
			} else if (type == 1) {
				// Type 1 loads the company score for qpiId in the background; until that task
				// finishes evalScore stays null.
				qpiId = srcInent.getStringExtra("COMPANY TASK QPI ID EXTRA NAME");
				task = (QpiTask) srcInent
						.getSerializableExtra("QPI TASK EXTRA NAME");
				new QueryEvalScoreTask().execute(new String[] { qpiId });
			}
			position = (PositionInfo)srcInent
					.getSerializableExtra("QPI_SELECTED_POSITION_EXTRA_NAME");
			problemType = (ProblemItem)srcInent
					.getSerializableExtra("QPI_SELECTED_PROBLEM_TYPE_EXTRA_NAME");
			shouldAssign = srcInent
					.getBooleanExtra("QPI_TASK_SHOULD_ASSIGN", false);
		}
		// Order matters: PositionAdapter reads positions, initViews loads mUserId used by the
		// query, and the query reads etSearch and the adapters created in initViews.
		initPositions();
		initViews();
		// This first query runs on the thread-pool executor, while later queries use execute() and
		// run on the serial executor.
		new PersonQueryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Normal mode shows four rows starting with recent use. Return mode shows three rows starting
	 * with under_upper and makes that the initial filter.
	 */
	private void initPositions() {
		positionFilter = R.string.recent_use;
		selectedPosition = 0;
		positions = new int[4];
		positions[0] = R.string.recent_use;
		positions[1] = R.string.under_upper;
		positions[2] = R.string.project_member;
		positions[3] = R.string.project_interface;

		// 驳回时不显示“最近使用”
		if (isReturn) {
			positions = new int[3];
			positionFilter = R.string.under_upper;
			isRecentUse = false;
			positions[0] = R.string.under_upper;
			positions[1] = R.string.project_member;
			positions[2] = R.string.project_interface;
		}
	}

	private void initViews() {
		// 标题
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.qpi_person_distribution);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setText(R.string.submit);
		if (isReturn) {
			((Button)findViewById(R.id.btnRight))
			.setVisibility(View.GONE);
		}
		// 当前选中人员
		tvQpiPerson = (TextView) findViewById(R.id.tvQpiPerson);
		// mUserId is the owner key in every colleague query; a null value is sent as the text
		// "null" by String.valueOf.
		SharedPreferences preferences = QPIApplication.sharedPreferences;
		mUserAccount = preferences.getString("userAccount", null);
		mUserId = preferences.getString("userId", null);
		mUserName = preferences.getString("userName", null);
		if (isReturn) {
		}
		tvQpiPerson.setText(mUserName);
		qpiPerson = new UserInfo();
		qpiPerson.setUserid(mUserId);
		qpiPerson.setUserAccount(mUserAccount);
		qpiPerson.setUserName(mUserName);
		rlPersonLayout = (RelativeLayout)findViewById(R.id.rl_project_qpi_person_layout);
		positionList = (ListView) findViewById(R.id.projectList);
		positionAdapter = new PositionAdapter();
		positionList.setAdapter(positionAdapter);
		positionList.setOnItemClickListener(onItemClickListener);
		//search view
		searchLayout = (LinearLayout)findViewById(R.id.qpi_list_serach_layout);
		etSearch = (EditText)findViewById(R.id.etSearch);
		etSearch.addTextChangedListener(textWatcher);
		findViewById(R.id.tvScan).setVisibility(View.GONE);
		tvCancel = (TextView)findViewById(R.id.tvCancel);
		tvCancel.setText(getResources().getString(R.string.cancel));
		tvCancel.setTextColor(getResources().getColor(R.color.task_list_info_color));
		//人员列表
		personList = (ListView) findViewById(R.id.personList);
		personAdapter = new PersonAdapter();
		personList.setAdapter(personAdapter);
		personList.setOnItemClickListener(onItemClickListener);
		
	}
/**
 * text changed listener
 */
	private TextWatcher textWatcher = new TextWatcher() {
		// Text captured before each edit; onTextChanged starts a new query only when the text
		// differs from it.
		String textBeforeChanged = null;
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			String text = s.toString();
			if (text != null && !text.equals(textBeforeChanged)) {
				// Each real change starts its own task, and every task's result replaces the list
				// when it completes.
				new PersonQueryTask().execute();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			textBeforeChanged = s.toString();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	/**
	 * onclick listener
	 */
	public void onSearchSelectIconClicked(View v) {
		// Swaps the current-person header for the search bar; the list itself is not requeried
		// until the text changes.
		rlPersonLayout.setVisibility(View.GONE);
		searchLayout.setVisibility(View.VISIBLE);
	}
	
	/** 搜索-取消 **/
	public void onSearchCancelClicked(View v) {
		// If the field held text, clearing it also fires textWatcher, so that query runs alongside
		// the explicit one below.
		AppUtils.hideKeyboard(this, etSearch);
		etSearch.setText("");
		rlPersonLayout.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		new PersonQueryTask().execute();
	}
	
	//返回
	public void onBtnBackClicked(View v) {
			finish();
	}
	
	//提交
	public void onBtnRightClicked(View v) {
			// Hidden so a second tap cannot submit twice; nothing in this class shows it again.
			btnRight.setVisibility(View.GONE);
			if (type == 0) {
				new SaveTaskRecordTask().execute();
			} else if (type == 1) {
				// Type 1 marks the task with status "2" and writes the chosen person onto the
				// intent's detail before TaskSubmitter runs; both task and detail must have come
				// in as extras.
				task.setStatus(String.valueOf(2));
				detail.setReCheckerAccount(qpiPerson.getUserAccount());
				detail.setReCheckerAccountName(qpiPerson.getUserName());
				new TaskSubmitter(task, detail, attachments,
						this, selectedProject, qpiId, evalScore, locationIdList).execute();
			}
	}
	
/**
 * 处理listview的item click事件
 */	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Both lists share this listener, so the source list decides which handler runs.
			if (parent == positionList) {
				selectPositionItem(view, position, id);
			} else if (parent == personList) {
				selectPersonItem(view, position, id);
			}

		}
		
		private void selectPositionItem(View view, int position, long id) {
			// Tapping the already selected row does nothing, which avoids a redundant query.
			if (position != selectedPosition) {
				selectedPosition = position;
				positionAdapter.notifyDataSetChanged();
				// PositionAdapter tags each row view with its TextView and the TextView with the
				// row's string id, so the filter key comes from these two tags.
				TextView tv = (TextView) view.getTag();
				positionFilter = (Integer) tv.getTag();
				if (positionFilter != R.string.recent_use) {
					isRecentUse = false;
				} else {
					isRecentUse = true;
				}
				new PersonQueryTask().execute();
			}
		}
		
		private void selectPersonItem(View view, int position, long id) {
			PersonAdapter.PersonViewHolder holder;
			// The row tag is the holder, and the holder's name view carries the UserInfo set in
			// getView, because getItem returns only the index.
			holder = (PersonAdapter.PersonViewHolder) view.getTag();
			UserInfo pi = (UserInfo)holder.nameText.getTag();
			tvQpiPerson.setText(pi.getUserName());
			qpiPerson = pi;
			// In return mode this finishes with the result first; the search reset below still
			// runs on the finishing activity.
			returnSelectedPerson();
			onSearchCancelClicked(tvCancel);
		}
		
		private void returnSelectedPerson() {
			if (isReturn) {
				Intent intent = new Intent();
				intent.putExtra("qpiPerson", qpiPerson);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
	
	
/**
 * person adapter
 */
	private class PersonAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Sized from persons, which must only be changed on the UI thread followed by
			// notifyDataSetChanged, as onPostExecute and the delete click do.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			PersonViewHolder holder = null;
			// Read before the view is reused and captured final, so the delete listener acts on
			// this row's user.
			final UserInfo user = persons.get(position);
			if (convertView == null) {
				convertView = View.inflate(getBaseContext(),
						R.layout.qpi_person_list_item2, null);
				holder = new PersonViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv);
				holder.deleteImage = (ImageView)convertView.findViewById(R.id.iv);
				convertView.setTag(holder);
			} else {
				holder = (PersonViewHolder) convertView.getTag();
			}
			
			if (isRecentUse) {
				holder.deleteImage.setVisibility(View.VISIBLE);
			} else {
				holder.deleteImage.setVisibility(View.GONE);
			}
			String name = user.getUserName();
			holder.nameText.setText(name);
			holder.nameText.setTag(user);
			// The listener is replaced on every bind, so the captured position matches the row
			// currently shown. A click removes the user from the list, calls resetColleagueHistory
			// for the account and redraws.
			holder.deleteImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					persons.remove(position);
					qpiProjectTaskUtil.resetColleagueHistory(user.getUserAccount());
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
		class PersonViewHolder {
			/** 人员名字 */
			TextView nameText;
			ImageView deleteImage;
		}
		
	}
	
/**
 *position adapter
 */
	private class PositionAdapter extends BaseAdapter {

		/**
		 * Created lazily on the first getView and reused afterwards.
		 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(
						R.layout.qpi_person_project_list_list_item, null);
				tv = (TextView) convertView.findViewById(R.id.tv);
			} else {
				tv = (TextView) convertView.getTag();
			}
			int strId = positions[position];
			tv.setText(strId);
			// The string id is stored on the TextView so selectPositionItem can read the filter
			// without a lookup by index.
			tv.setTag(strId);
			convertView.setTag(tv);
			// The highlight follows selectedPosition, so callers change it and then call
			// notifyDataSetChanged.
			if (selectedPosition == position) {
				convertView
						.setBackgroundResource(R.color.project_list_view_selected_bg_color);
			} else {
				convertView
						.setBackgroundResource(R.drawable.qpi_person_project_text_item_bg);
			}

			return convertView;
		}

	}
	
/**
 * person query task, query persons from db based on position
 */
	private class PersonQueryTask extends AsyncTask<Void, Void, Cursor> {
		
		/**
		 * Read in onPreExecute on the UI thread, because doInBackground must not touch the
		 * EditText.
		 */
		private String searchTerm;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			searchTerm = etSearch.getText().toString();
		}
		
		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor cursor = null;
			// Builds the provider selection as "userId=?" plus a clause for the active filter.
			// Example for recent use with project "p1": "userId=?  AND historyTime IS NOT NULL AND
			// historyTime != 0 AND projectId=? )  group by  (userAccount" with arguments [mUserId,
			// "p1"], newest historyTime first.
			ArrayList<String> selectionArgs = new ArrayList<String>();
			String where = "userId=? ";
			selectionArgs.add(String.valueOf(mUserId));
			String where2 = "";
			String orderBy = null;
			if (positionFilter == R.string.recent_use) {
				where2 = " AND historyTime IS NOT NULL AND historyTime != 0";
				orderBy = "historyTime DESC";
				// When no projectId extra was given, the project's id is cached into the field, so
				// later queries reuse it.
				if (AppUtils.isEmpty(projectId) && project != null) {
					projectId = project.getProjectId();
				}
				if (!AppUtils.isEmpty(projectId)) {
					where2 += " AND projectId=?";
					selectionArgs.add(projectId);
				}
			} else if (positionFilter == R.string.under_upper) {
				// Relationship codes 0 to 3 form this row's group; code 4 is project interface and
				// 6 is project member below.
				where2 = " AND relationship  IN ('0','1','2','3') ";
				if (AppUtils.isEmpty(projectId) && project != null) {
					projectId = project.getProjectId();
				}
				if (!AppUtils.isEmpty(projectId)) {
					where2 += " AND projectId=?";
					selectionArgs.add(projectId);
				}
			}  else if (positionFilter == R.string.project_interface) {
				where2 = " AND relationship  IN ('4') ";
				if (AppUtils.isEmpty(projectId) && project != null) {
					projectId = project.getProjectId();
				}
				if (!AppUtils.isEmpty(projectId)) {
					where2 += " AND projectId=?";
					selectionArgs.add(projectId);
				}
			} else if (positionFilter == R.string.function_interface) {
				where2 = " AND relationship  IN ('5') ";
			} else if (positionFilter == R.string.project_member) {
				where2 = " AND relationship  IN ('6') ";
				if (AppUtils.isEmpty(projectId) && project != null) {
					projectId = project.getProjectId();
				}
				if (!AppUtils.isEmpty(projectId)) {
					where2 += " AND projectId=?";
					selectionArgs.add(projectId);
				}
			} else {
				Log.v("error", "error happen!");
				// A null cursor makes onPostExecute leave the list unchanged.
				return cursor;
			}
			// closes the provider's opening parenthesis and groups rows by account
			String where3 = " )  group by  (userAccount";
			where = where + where2 + where3;
			// The cursor is handed to onPostExecute, which closes it on either branch.
			cursor = getContentResolver().query(mUri, null, where,
					selectionArgs.toArray(new String[selectionArgs.size()]), orderBy);
			return cursor;
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			if (result != null && !result.isClosed()) {
				// isFirstComein is cleared only here. The first empty result in any filter
				// therefore switches the list once to the under_upper row and filter and
				// queries again. Later empty results just show an empty list.
				if (result.getCount() == 0 && isFirstComein) {
					result.close();
					// under_upper sits at index 1 in the normal four-row list and at index 0 in
					// the three-row return list.
					selectedPosition = isReturn ? 0 : 1;
					isRecentUse = false;
					positionFilter = R.string.under_upper;
					positionAdapter.notifyDataSetChanged();
					new PersonQueryTask().execute();
					// Clearing the flag after starting the task is enough, since that task's
					// onPostExecute runs later on the UI thread and sees false.
					isFirstComein = false;
				} else {
					//update person list
					persons.clear();
					result.moveToFirst();
					while (!result.isAfterLast()) {
						UserInfo p = new UserInfo();
						String colleagueUserId = result.getString(result.getColumnIndex("colleagueUserId"));
						String userName = result.getString(
								result.getColumnIndex("userName"));//userName
						String userAccount = result.getString(result
								.getColumnIndex("userAccount"));
						String hTime = result.getString(result.getColumnIndex("historyTime"));
						String pjId = result.getString(result.getColumnIndex("projectId"));
						String pjName = result.getString(result.getColumnIndex("projectName"));
						p.setUserid(colleagueUserId);
						p.setUserName(userName);
						p.setUserAccount(userAccount);
						p.setHistoryTime(hTime);
						p.setProjectId(pjId);
						p.setProjectName(pjName);
						// The search filter runs in memory after the query, matching the name
						// directly or by pinyin. The cursor must advance before continue, or the
						// loop would never end.
						if(!AppUtils.isEmpty(searchTerm) && !AppUtils.matchesNameOrPinyin(p.getUserName(),searchTerm)){
							result.moveToNext();
							continue;
						}
						persons.add(p);
						result.moveToNext();
					}
					
					result.close();
					personAdapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/**
	 * Reads companyScore from the first qpi list row whose qpiId matches. The while with break
	 * acts as an if on a non-empty cursor.
	 */
	private class QueryEvalScoreTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			if (params != null && params.length > 0) {
				String qpiServerId = params[0];
				if (!AppUtils.isEmpty(qpiServerId)) {
					String selection = "qpiId=?";
					Cursor c = getContentResolver().query(
							QPIPhoneProvider.QPI_LIST_URI,
							new String[] { "companyScore" },
							selection, new String[] { qpiServerId }, null);
					if (c != null) {
						c.moveToFirst();
						while (!c.isAfterLast()) {
							evalScore = c
									.getString(c
											.getColumnIndex("companyScore"));
							break;
						}
						c.close();
					}
				}
			}
			return null;
		}
	}

	//save 复查任务记录, 任务检查详情
	private class SaveTaskRecordTask extends AsyncTask<Void, Void, Cursor> {
		
		/**
		 * Not changed anywhere in this task, so the single-record result sends -1 under "qpi id
		 * extra name".
		 */
		private long id = -1;
		/**
		 * Server id returned by the last submitProblemRecord call, sent back in the single-record
		 * result.
		 */
		private String serverId = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is kept in mProgressDialog so onPostExecute can dismiss it.
			mProgressDialog = AppUtils.showProgressDialogById(QPIPersonActivity.this,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, 
					false, false, mProgressDialog);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			// Single-record path. It dereferences taskRecord and the activity's detail, so a type
			// 0 launch must carry both extras.
			if (mSelectedTaskList == null) {
				TaskState state = new TaskState();
				state.setTaskRecord(taskRecord);
				state.setId(taskRecord.getId());
				state.setTaskId(taskRecord.getServerID());
				state.setRecordType(taskRecord.getType());
				if (shouldAssign) {
					state.setShouldAssign(true);
				}

				state.setLastTempTaskDetailId(taskDetalId);
				state.setProject(selectedProject);
				state.setPosition(position);
				state.setLocationIdList(locationIdList);
				state.setLocationRecord(mLocationScanRecord);
				state.setAttachments(attachments);
				// Recomputed when the id is positive. Otherwise the field is used, and it is still
				// 0, because the background read in onCreate starts only for positive ids.
				state.setTaskCoverageRate(taskRecord.getId() > 0
						? checkPointUtil.getCoverageRateById(taskRecord.getId()) : coverageRate);
				// Without a server id the qpiId comes from the qpi list row with this local _id;
				// with one it comes from the task row with that serverTaskId. Either way the first
				// row's first column is used.
				if (AppUtils.isEmpty(taskRecord.getServerID())) {
					Cursor cc = getContentResolver().query(
							QPIPhoneProvider.QPI_LIST_URI,
							new String[] { "qpiId"},
							"_id = ? ",
							new String[] { String.valueOf(taskRecord.getId()) }, null);
					cc.moveToFirst();
					String srcqpiid = cc.getString(0);
					state.setQpiId(srcqpiid);
					cc.close();
				} else {
					Cursor cc = getContentResolver().query(
							QPIPhoneProvider.TASK_URI,
							new String[] { "qpiId"},
							"serverTaskId = ? ",
							new String[] { taskRecord.getServerID() }, null);
					cc.moveToFirst();
					String srcqpiid = cc.getString(0);
					state.setQpiId(srcqpiid);
					cc.close();
					// Coverage-reached status is looked up only for records that already have a
					// server id.
					state.setReachCoverageRate(checkPointUtil.isSpaceCoverageReached(taskRecord.getServerID()));
				}
				SharedPreferences preferences = QPIApplication.sharedPreferences;
				String userAccount = preferences.getString(
						"userAccount", null);
				String userName = preferences.getString(
						"userName", "");
				// A fresh record copies the inspection fields from the activity's detail, names
				// the signed-in user as checker and qpiPerson as rechecker.
				InspectionRecord detail = new InspectionRecord();
				detail.setServerTaskId(taskRecord.getServerID());
				
				detail.setUserAccount(userAccount);
				detail.setCheckerAccount(userAccount);
				detail.setCheckerName(userName);
				detail.setReCheckerAccount(qpiPerson.getUserAccount());
				detail.setReCheckerAccountName(qpiPerson.getUserName());
				detail.setReviewedUserId(QPIPersonActivity.this.detail.getReviewedUserId());
				detail.setReviewedUserName(QPIPersonActivity.this.detail.getReviewedUserName());
				detail.setRecord(QPIPersonActivity.this.detail.getRecord());
				detail.setCheckType(QPIPersonActivity.this.detail.getCheckType());
				detail.setDeadline(QPIPersonActivity.this.detail.getDeadline());
				detail.setDevicePatrAddrIds(QPIPersonActivity.this.detail.getDevicePatrAddrIds());
				detail.setConclusion(QPIPersonActivity.this.detail.getConclusion());
				detail.setOpinion(QPIPersonActivity.this.detail.getOpinion());
				detail.setToPunishScore(QPIPersonActivity.this.detail.getToPunishScore());
				detail.setPunishPerson(QPIPersonActivity.this.detail.getPunishPerson());
				detail.setProblemTypeId(QPIPersonActivity.this.detail.getProblemTypeId());
				detail.setProblemTypeName(QPIPersonActivity.this.detail.getProblemTypeName());
				detail.setAttachments(QPIPersonActivity.this.detail.getAttachments());
				detail.setExtendsColumn(QPIPersonActivity.this.detail.getExtendsColumn());
				state.setQpiTaskDetailInfo(detail);
				serverId = qpiProjectTaskUtil
						.submitProblemRecord(state);
				
				// Stamps the chosen account with the current time in milliseconds, the historyTime
				// that the recent-use filter sorts newest first.
				qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(), "" + System.currentTimeMillis());
				
				// Records with no positive interval are passed to autoCompleteTask using the new
				// server id.
				if (taskRecord.getInterval() <= 0) {
					checkPointUtil.autoCompleteTask(serverId);
				}
				// Keeps the in-memory record in step with the id the submit returned.
				taskRecord.setServerID(serverId);
			} else if (mSelectedTaskList != null && mSelectedTaskList.size() != 0) {
				SharedPreferences preferences = QPIApplication.sharedPreferences;
				String userAccount = preferences.getString(
						"userAccount", null);
				String userName = preferences.getString(
						"userName", "");
				
				// Batch path: one shared state with a blank InspectionDetail and id -1, and a
				// detail filled with the fixed rectification texts and empty fields.
				TaskState state = new TaskState();
				state.setTaskRecord(new InspectionDetail());
				state.setId(-1);
				InspectionRecord detail = new InspectionRecord();
				detail.setUserAccount(userAccount);
				detail.setCheckerAccount(userAccount);
				detail.setCheckerName(userName);
				detail.setReCheckerAccount(qpiPerson.getUserAccount());
				detail.setReCheckerAccountName(qpiPerson.getUserName());
				detail.setRecord(getResources().getString(R.string.task_record_hint_rectification));
				detail.setCheckType("");
				detail.setDeadline("");
				detail.setDevicePatrAddrIds("");
				detail.setConclusion(getResources().getString(R.string.pendingtask_rectification));
				detail.setToPunishScore("");
				detail.setPunishPerson("");
				detail.setProblemTypeId("");
				detail.setProblemTypeName("");
				detail.setAttachments("");
				detail.setExtendsColumn("");
				state.setQpiTaskDetailInfo(detail);
				
				// state and detail are shared by every id in the loop. A field that is not set in
				// one pass keeps the value from the previous pass, so lastTempTaskDetailId is
				// cleared at the start of each pass.
				for (String id : mSelectedTaskList) {
					Log.i("QPIPersion", "taskId:" + id);
					state.setLastTempTaskDetailId(null);
					state.setTaskId(id);
					detail.setServerTaskId(id);
					// A detail row with sync '2' for this task supplies the previous temporary
					// detail id; with no such row it stays null.
					Cursor detailCursor = getContentResolver().query(
							QPIPhoneProvider.TASK_DETAIL_URI, 
							null, 
							"serverTaskId = ? AND sync = '2'" ,
							new String[] { id }, null);
					if (detailCursor != null) {
						detailCursor.moveToFirst();
						while(!detailCursor.isAfterLast()) {
							state.setLastTempTaskDetailId(detailCursor.getString(detailCursor.
									getColumnIndex("serverTaskDetailId")));
							break;
						}
						detailCursor.close();
					}
					// serverId is overwritten on each pass, so after the loop it holds the last
					// task's id.
					serverId = qpiProjectTaskUtil.submitProblemRecord(state);
					qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(), "" + System.currentTimeMillis());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			// Runs on both paths: other screens are told to refresh and the dialog closes before
			// the activity finishes with RESULT_OK.
			AppUtils.sendRefreshTaskBroadcast(QPIPersonActivity.this);
			AppUtils.dismissDialog(mProgressDialog);
			// A batch result carries no extras. An empty or null list takes the single-record
			// branch and returns id and serverId.
			if (mSelectedTaskList != null && mSelectedTaskList.size() != 0) {
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			} else {
				Intent data = new Intent();
				data.putExtra("qpi id extra name", id);
				data.putExtra("serverTaskId", serverId);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	public void onReady() {
		// Runs BaseFlingActivity's onReady, then closes the screen through super.finish().
		super.onReady();
		super.finish();
	}

}
