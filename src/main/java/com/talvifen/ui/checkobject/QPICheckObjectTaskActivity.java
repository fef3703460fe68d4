/*
 * Lists the inspection tasks linked to one location, whose id arrives as an intent extra, and
 * sends taps on a row or its buttons to detail, satisfied or corrective screens. onCreate reads
 * the id, starts CheckPointNameTask to fill the title through onCheckPointLoaded, and starts a
 * TaskLoaderTask. onResume starts another TaskLoaderTask, so the list reloads whenever the screen
 * returns to the foreground. The loader first finds check objects whose address list holds the
 * location and collects their QPI ids. It then reads matching task rows, enriches each from the
 * QPI list, and hands the result to showTasks, which replaces taskList for TaskListAdapter. Each
 * row's buttons carry an OperationTag that the shared click listener dispatches on the task
 * status.
 */
package com.talvifen.ui.checkobject;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import com.talvifen.util.AppUtils;
import com.talvifen.util.CheckPointNameTask;
import com.talvifen.model.QpiTask;
import com.talvifen.model.InspectionDetail;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPICorrectiveActivity;
import com.talvifen.ui.QPIPendingTaskDetailActivity;
import com.talvifen.ui.QPIRequestSatisfiedActivity;

import java.util.ArrayList;

/**
 * Implements the checkpoint listener so the name lookup can write the title back into this screen.
 */
public class QPICheckObjectTaskActivity extends BaseFlingActivity implements
        CheckPointNameTask.OnCheckPointLoadedListener {
	private ListView taskListView = null;
	private BaseAdapter adapter = null;
	private String locationId = null;
	private String locationName = null;
	/**
	 * Read directly by TaskListAdapter. It is null until the first load finishes, and the adapter
	 * then reports zero rows.
	 */
	private ArrayList<QpiTask> taskList = null;
	private TextView tvTitle = null;
	/**
	 * Request code for every child screen opened here. onActivityResult only calls super, so the
	 * list is refreshed by onResume instead.
	 */
	public static final int REQUEST_TASK_DETAIL = 281;

	public static final String LOCATION_ID = "LOCATION_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkobject_task);
		initViews();
		Intent data = this.getIntent();
		if (data != null) {
			// A missing or empty extra closes the screen before any loading starts.
			locationId = data.getStringExtra(LOCATION_ID);
			if (AppUtils.isEmpty(locationId)) {
				finish();
			} else {
				if (!AppUtils.isEmpty(locationId)) {
					// The lookup gets the id without the "@06" marker and reports back to this
					// activity as listener.
					new CheckPointNameTask(this, locationId.replace("@06", ""),
							this).execute();
				}
				new TaskLoaderTask().execute();
			}
		} else {
			finish();
		}
	}
	
	
	/**
	 * Must run before the loaders, because showTasks uses adapter and onCheckPointLoaded uses
	 * tvTitle.
	 */
	private void initViews() {
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		
		taskListView = (ListView) findViewById(R.id.listView);
		adapter = new TaskListAdapter();
		taskListView.setAdapter(adapter);
		taskListView.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * Its public void method(View) shape is the form Android requires for a layout's onClick
	 * handler.
	 */
	public void onBtnBackClicked(View v) {
		finish();
	}
	
	
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// getView stores each row's QpiTask as the view tag. A null tag means there is no
			// record, and the tap is ignored.
			QpiTask qpiTaskRecord = (QpiTask) view.getTag();
			if (qpiTaskRecord != null) {
				try {
					Intent intent = new Intent(QPICheckObjectTaskActivity.this, QPIPendingTaskDetailActivity.class);
					// The id is the row's _ID text. If parsing fails, the exception is caught, the
					// status is logged, and no screen opens.
					intent.putExtra("qpi id extra name", Long.parseLong(qpiTaskRecord.getId()));
					intent.putExtra("QPI_LOCATION_IDS", locationId);
					startActivityForResult(intent, REQUEST_TASK_DETAIL);
				} catch (Exception e) {
					Log.i("qpi log", qpiTaskRecord.getStatus());
					e.printStackTrace();
				}

			} 
		}
	};
	
	/**
	 * Runs both queries on a background thread and then publishes the list on the UI thread
	 * through showTasks.
	 */
	private class TaskLoaderTask extends AsyncTask<Void, Void, ArrayList<QpiTask>> {
		@Override
		protected ArrayList<QpiTask> doInBackground(Void... p) {
			return loadTasks(p);
		}

		@Override
		protected void onPostExecute(ArrayList<QpiTask> result) {
			showTasks(result);
		}

		/**
		 * Returns null when no task row qualifies; showTasks then empties the list.
		 */
		protected ArrayList<QpiTask> loadTasks(Void... p) {
			ArrayList<QpiTask> resultList = null;
			String searchString = locationId.replace("@06", "");
			// For example, "12@06" becomes the pattern "%12,%". This pattern also matches "112,",
			// so the exact split below re-checks every row.
			searchString = "%" + searchString + "," + "%";
			String whereStr = "checkObjectAddressIds" + " LIKE ?"
                    + " AND " + "userId" + "=?";
            String userId = QPIApplication.getPreference(
					"userId", "");
			String[] selectionArgs = {searchString, userId };
			String[] selectionClause = {"checkObjectAddressIds",
					"checkObjectQPIIds", "checkObjectId"};
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(QPIPhoneProvider.CHECK_OBJECT_URI,
					selectionClause, whereStr, selectionArgs, null);
			ArrayList<String> qpiIds = null;
			if(cursor != null && cursor.getCount() > 0){
				qpiIds = new ArrayList<String>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String checkObjectAddressIdsStr = cursor.getString(cursor.getColumnIndex("checkObjectAddressIds"));
					if(!AppUtils.isEmpty(checkObjectAddressIdsStr)){
						// Example: stored ids "112,5," pass the LIKE test for "12", but the split
						// yields "112" and "5", neither equals "12", so the row adds no QPI ids.
						String[] checkObjectAddressIds = checkObjectAddressIdsStr.split(",");
						String loId = locationId.replace("@06", "");
						for(String id : checkObjectAddressIds){
							if(loId.equals(id)){
								String checkObjectQPIIdsStr = cursor.getString(cursor.getColumnIndex("checkObjectQPIIds"));
								if(!AppUtils.isEmpty(checkObjectQPIIdsStr)){
									String[] checkObjectQPIIds =  checkObjectQPIIdsStr.split(",");
									for(String qpiId : checkObjectQPIIds){
										// Removes duplicates across check objects while keeping
										// first-seen order.
										if(!qpiIds.contains(qpiId)){
											qpiIds.add(qpiId);
										}
									}
								}
								// Stops after the first match, so a check object that lists the
								// location twice adds its QPI ids only once.
								break;
							}
						}
					}
					cursor.moveToNext();
				}
			}
			if(cursor != null){
				cursor.close();
			}
			// The collected QPI ids are wrapped in quote characters by AppUtils.wrapEach to form
			// the IN list. Rows are limited to the current account, status 1 to 3, sync other than
			// 3 or 4, and the taskFrom value bound below.
			String searchLocationids = "qpiId IN ("+ AppUtils.wrapEach(qpiIds, "'") +") AND " + "originaluserAccount"
                    + "=? AND " + "status" + " IN ( '1',  '2',  '3' ) AND "
					+ "sync" + " NOT IN ( '3',  '4' ) AND " + "taskFrom"
                    + "=?";
            String accont = QPIApplication.getPreference(
					"userAccount", "");
            String taskFromType = "0";
            // Rows are sorted by status ascending and then by endTime descending. The duplicate
            // checks below rely on this order.
            cursor = cr.query(QPIPhoneProvider.TASK_URI, null, searchLocationids,
					new String[] {accont, taskFromType}, "status" + " ASC, " + "endTime" + " DESC");
			if (cursor != null && cursor.getCount() > 0) {
				ArrayList<String> qpiIdList = new ArrayList<String>();
				ArrayList<String> taskIdList =new ArrayList<String>();
				String qpiId = null;
				String taskId = null;
				resultList = new ArrayList<QpiTask>();
				QpiTask qpiTaskRecord = null;

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					taskId = cursor.getString(cursor
							.getColumnIndex("serverTaskId"));
					qpiId = cursor
							.getString(cursor
									.getColumnIndex("qpiId"));
					// The first row seen for each serverTaskId and each qpiId wins, and later ones
					// are skipped. Example: rows (A, status 1) and (A, status 2) keep only the
					// status-1 row. Within the same status, the row with the latest endTime is
					// kept.
					if (taskIdList.contains(taskId)) {
						cursor.moveToNext();
						continue;
					}
					if (qpiIdList.contains(qpiId)) {
						cursor.moveToNext();
						continue;
					}
					qpiIdList.add(qpiId);
					taskIdList.add(taskId);
					qpiTaskRecord = new QpiTask();
					qpiTaskRecord.setQpiId(qpiId);
					qpiTaskRecord.setTaskId(taskId);
					// This is the task's own score. It is overwritten below when the QPI list has
					// a matching row.
					qpiTaskRecord.setScore(cursor.getString(cursor.getColumnIndex("score")));
					qpiTaskRecord.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
					qpiTaskRecord.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
					qpiTaskRecord.setStatus(cursor.getString(cursor.getColumnIndex("status")));
					qpiTaskRecord.setSync(cursor.getString(cursor.getColumnIndex("sync")));
					qpiTaskRecord.setOriginaluserAccount(cursor.getString(cursor.getColumnIndex("originaluserAccount")));
					qpiTaskRecord.setFrequece(cursor.getString(cursor.getColumnIndex("frequece")));
					qpiTaskRecord.setId(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
					qpiTaskRecord.setTaskDevicePartAddress(cursor
							.getString(cursor.getColumnIndex("taskDevicePatrAddrIds")));

					final String[] projection = { "qpiId",
							"categorySubdivesion", "score", "qpiCode" };
					String selection = "qpiId" + "=?";
					String[] qpiSelectionArgs = { qpiId };
					// Runs one extra query per kept task. Only the first matching row is used.
					// With no match, the category and code stay unset and the task score remains.
					Cursor qpiCursor = cr.query(QPIPhoneProvider.QPI_LIST_URI,
							projection, selection, qpiSelectionArgs, null);
					if (qpiCursor != null) {
						qpiCursor.moveToFirst();
						if (!qpiCursor.isAfterLast()) {
							qpiTaskRecord
									.setCategorySubdivesion(qpiCursor.getString(qpiCursor
											.getColumnIndex("categorySubdivesion")));
							qpiTaskRecord.setScore(qpiCursor.getString(qpiCursor.getColumnIndex("score")));
							qpiTaskRecord.setQpiCode(qpiCursor.getString(qpiCursor.getColumnIndex("qpiCode")));
						}
						qpiCursor.close();
					}
					resultList.add(qpiTaskRecord);
					cursor.moveToNext();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return resultList;
		}

		/**
		 * Runs on the UI thread from onPostExecute. Swapping the reference and then notifying
		 * keeps the adapter's count and rows consistent.
		 */
		protected void showTasks(ArrayList<QpiTask> result) {
			super.onPostExecute(result);
			taskList = null;
			taskList = result;
			adapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Reads the outer taskList on every call rather than holding its own copy, which is why
	 * showTasks must notify after each swap.
	 */
	private class TaskListAdapter extends BaseAdapter{
		private LayoutInflater layoutInflater = null;
		
		public TaskListAdapter(){
			layoutInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return taskList != null ? taskList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			if (taskList != null && taskList.size() > position) {
				return taskList.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position. The click handler reads the view tag instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles row views. Every field below is set on each call, so a reused row shows
			// none of its previous task's values.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.main_task_list_item, null);
			}
			QpiTask qpiTaskRecord = taskList.get(position);
			TextView titleQPICode = (TextView) convertView.findViewById(R.id.tv_task_list_item_QPINumber);
			titleQPICode.setText(qpiTaskRecord.getQpiCode());
			String qpiTaskDevicePartAddress = qpiTaskRecord.getTaskDevicePartAddress();
			// The default background switches only when the unstripped locationId equals one entry
			// of the task's comma-separated device part addresses.
			int color = R.color.qpi_id_bg;
			if(!AppUtils.isEmpty(qpiTaskDevicePartAddress)){
				String[] qpiTaskDevicePartAddressArray = qpiTaskDevicePartAddress.split(",");
				if(qpiTaskDevicePartAddressArray != null){
					for(String qpp : qpiTaskDevicePartAddressArray){
						if(locationId.equals(qpp)){
							color = R.color.qpi_id_unsync_bg;
							break;
						}
					}
				}
			}
			titleQPICode.setBackgroundResource(color);
			TextView titleTV = (TextView) convertView.findViewById(R.id.tv_task_list_item_Title);
			titleTV.setText(qpiTaskRecord.getCategorySubdivesion());
			
			TextView leftTV = (TextView) convertView.findViewById(R.id.tv_task_list_item_left);
			leftTV.setVisibility(View.VISIBLE);
			String leftString = qpiTaskRecord.getEndTime();
			// Characters 5 to 10 are shown, so a "yyyy-MM-dd HH:mm" value displays as its "MM-dd"
			// part. Strings of five characters or fewer are shown unchanged.
			if (leftString != null && leftString.length() > 5) {
				leftString = leftString.substring(5, Math.min(10, leftString.length()));
			}
			leftTV.setText(leftString);

			View verticalLine = convertView.findViewById(R.id.v_task_list_item_vertical_line_left);
			verticalLine.setVisibility(View.VISIBLE);
			
			TextView middleTV = (TextView) convertView.findViewById(R.id.tv_task_list_item_middle);
			middleTV.setText(qpiTaskRecord.getScore());

			

			TextView frequence = (TextView)convertView.findViewById(R.id.tv_task_list_item_right);
			String f = qpiTaskRecord.getFrequece();
			frequence.setText(f);
			// A null frequency is replaced with a placeholder string resource.
			if(f == null) {
				frequence.setText(R.string.nothing);
			}

			Button btn = (Button) convertView
					.findViewById(R.id.btn_task_list_item_qualified);
			// Each button gets a new tag that pairs its action with this row's record, so the
			// single shared listener knows both.
			OperationTag de = new OperationTag();
			de.operationType = OperationTag.OPERATION_TYPE_SATISFIED;
			de.task = qpiTaskRecord;
			btn.setTag(de);
			btn.setOnClickListener(onClickListener);

			btn = (Button) convertView
					.findViewById(R.id.btn_task_list_item_rectification);
			OperationTag de2 = new OperationTag();
			de2.operationType = OperationTag.OPERATION_TYPE_CORRECTIVE;
			de2.task = qpiTaskRecord;
			btn.setTag(de2);
			btn.setOnClickListener(onClickListener);

			convertView.setTag(qpiTaskRecord);
			return convertView;
		}
		
	}

	/**
	 * A single listener shared by both buttons on every row. A missing tag or an unknown operation
	 * type does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			OperationTag tag = (OperationTag) view.getTag();
			if (tag != null) {
				final int operationType = tag.operationType;
				final QpiTask qpiTaskRecord = tag.task;
				switch (operationType) {
				case OperationTag.OPERATION_TYPE_SATISFIED:
					handleQualified(qpiTaskRecord);
					break;
				case OperationTag.OPERATION_TYPE_CORRECTIVE:
					handleRectification(qpiTaskRecord);
					break;
				default:
					break;
				}
			}
		}

		// Status 1 opens the satisfied screen with an InspectionDetail of type 1. Status 2 or 3
		// opens the check-object request screen with activity type 660. A status that fails to
		// parse returns early, and any other status opens nothing.
		private void handleQualified(QpiTask qpiTaskRecord){
			int statusInt = 0;
			try {
				statusInt = Integer.parseInt(qpiTaskRecord.getStatus());
			} catch (Exception e) {
				Log.i("qpi log", qpiTaskRecord.getStatus());
				e.printStackTrace();
				return;
			}
			Intent intent = null;
			if (1 == statusInt) {
				InspectionDetail detail = new InspectionDetail();
				detail.setId(Long.parseLong(qpiTaskRecord.getId()));
				detail.setServerID(qpiTaskRecord.getTaskId());
				detail.setTaskId(qpiTaskRecord.getTaskId());
				detail.setType(1);
				detail.setScore(qpiTaskRecord.getScore());
				detail.setPreType(statusInt);
				detail.setOriUser(qpiTaskRecord.getOriginaluserAccount());
				detail.setSync(qpiTaskRecord.getSync());
				detail.setQpiTaskType(statusInt);
				intent = new Intent(QPICheckObjectTaskActivity.this
						, QPIRequestSatisfiedActivity.class);
				intent.putExtra("QPI TASK RECORD EXTRA NAME", detail);
				// The project extra is added only when a non-empty project is present.
				String projectId = qpiTaskRecord.getProject();
				if(!AppUtils.isEmpty(projectId)){
					intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
				}
			} else if (3 == statusInt) {
				intent = new Intent(QPICheckObjectTaskActivity.this, QPICheckObjectRequestSatisfiedActivity.class);
				intent.putExtra("QPI TASK ID EXTRA NAME", qpiTaskRecord.getTaskId());
				intent.putExtra("QPI ACTIVITY TYPE EXTRA NAME",
						660);
			} else if(2 == statusInt) {
				intent = new Intent(QPICheckObjectTaskActivity.this, QPICheckObjectRequestSatisfiedActivity.class);
				intent.putExtra("QPI TASK ID EXTRA NAME", qpiTaskRecord.getTaskId());
				intent.putExtra("QPI ACTIVITY TYPE EXTRA NAME",
						660);
			}
			// Every screen opened from here also receives the unstripped location id.
			if(intent != null){
				intent.putExtra("QPI_LOCATION_IDS", locationId);
				startActivityForResult(intent, REQUEST_TASK_DETAIL);
			}
		}
		
		// Status 1 or 3 opens the corrective screen with an InspectionDetail of type 2. Status 2
		// opens the check-object request screen with activity type 659. Any other status,
		// including one that fails to parse, opens nothing.
		private void handleRectification(QpiTask qpiTaskRecord){
			int statusInt;
			try {
				statusInt = Integer.parseInt(qpiTaskRecord.getStatus());
			} catch (Exception e) {
				Log.i("qpi log", qpiTaskRecord.getStatus());
				e.printStackTrace();
				return;
			}
			Intent intent = null;
			if (1 == statusInt || 3 == statusInt) { 
				InspectionDetail detail = new InspectionDetail();
				detail.setId(Long.parseLong(qpiTaskRecord.getId()));
				detail.setType(2);
				detail.setServerID(qpiTaskRecord.getTaskId());
				detail.setTaskId(qpiTaskRecord.getTaskId());
				detail.setScore(qpiTaskRecord.getScore());
				detail.setQpiTaskType(statusInt);
				detail.setSync(qpiTaskRecord.getSync());
				intent = new Intent(QPICheckObjectTaskActivity.this
						, QPICorrectiveActivity.class);
				intent.putExtra("QPI TASK RECORD EXTRA NAME", detail);
				String project = qpiTaskRecord.getProject();
				if(!AppUtils.isEmpty(project)){
					intent.putExtra("QPI_PROJECT_ID_EXTRA", project);
				}
			} else if (2 == statusInt) {
				intent = new Intent(QPICheckObjectTaskActivity.this
						, QPICheckObjectRequestSatisfiedActivity.class);
				intent.putExtra("QPI TASK ID EXTRA NAME", qpiTaskRecord.getTaskId());
				intent.putExtra("QPI ACTIVITY TYPE EXTRA NAME",
						659);
			}
			if(intent != null){
				intent.putExtra("QPI_LOCATION_IDS", locationId);
				startActivityForResult(intent, REQUEST_TASK_DETAIL);
			}
		}
	};
	/**
	 * Callback from CheckPointNameTask that shows the checkpoint name as the screen title.
	 */
	@Override
	public void onCheckPointLoaded(String checkPointId, String checkPointNo,
			String checkPointName) {
		tvTitle.setText(checkPointName);
        locationName = checkPointName;
	}
	
	/**
	 * Default type OPERATION_TYPE_NULL matches no case in the click switch, so a tag left unset
	 * does nothing.
	 */
	private class OperationTag {
		public QpiTask task = null;
		public int operationType = OPERATION_TYPE_NULL;
		public static final int OPERATION_TYPE_NULL = 271;
		public static final int OPERATION_TYPE_SATISFIED = 272;
		public static final int OPERATION_TYPE_CORRECTIVE = 273;
	}
	
	/**
	 * onResume also runs right after onCreate, so the first display starts two loads. Whichever
	 * load finishes last sets the list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		new TaskLoaderTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
