/*
 * Collects a leave request (type, start and end date-times, description, day count and media
 * attachments) and stores it through the content provider as an unsynced local row. Each resume
 * starts SyncLeaveTypesTask, which fetches the type list over HTTP, seeds the local type table if
 * it is empty, then chains LoadLeaveTypesTask to fill the type picker from rows whose state is
 * '1'. The submit button runs SubmitLeaveTask, which checks the fields in a fixed order and
 * returns an error code, or -1 after inserting the request and its attachment rows. Picked media
 * come back through onActivityResult into AttachmentPickTask, which appends file paths to the
 * shared attachments list and adds one clickable view per file. finish is overridden to confirm
 * before discarding typed text or attachments, and exits that need no confirmation go through
 * onReady.
 */
package com.talvifen.leave.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.XmlParseTool;
import com.talvifen.model.LeaveRequestType;
import com.talvifen.model.MediaAttachment;
import com.talvifen.leave.ui.sync.LeaveSyncTool;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.selnedor.ui.customviews.NoOpTouchListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

public class QPILeaveRequestActivity extends BaseFlingActivity implements View.OnClickListener {

	private ProgressDialog progressDialog;

	/**
	 * Tell showDateTimePicker which field the picked date-time fills. They are only compared with
	 * each other and are never sent to another activity, so sharing values with the submit result
	 * codes below does not clash.
	 */
	private static final int PICK_START_TIME = 0x110;

	private static final int PICK_END_TIME = 0x111;

	/**
	 * Parts of the last picker choice. The date listener writes year, month and dayOfMonth here so
	 * that the time listener, which runs later, can read them; month is zero-based as DatePicker
	 * reports it.
	 */
	private int year = 0;

	private int month = 0;

	private int dayOfMonth = 0;

	private int hourOfDay = 0;

	private int minute = 0;

	/**
	 * Strings in "yyyy-MM-dd HH:mm" form from formatDateTime. They are null until picked and set
	 * back to null after a successful submit, and submit rejects them while empty.
	 */
	private String startTime = null;

	private String endTime = null;
	
	/**
	 * Copied from the edit texts each time submit runs, so they hold the text as of the last
	 * submit attempt.
	 */
	private String description = null;
	
	private String days = null;

	// UI references
	private TextView tvLeaveStartTime = null;

	private TextView tvLeaveEndTime = null;

	private TextView tvLeaveRequestType = null;

	private EditText tvLeaveRequestDescription = null;

	private Button mBtnRight;
	private EditText etLeavedays;

	/**
	 * True until the first load that yields at least one type. Only that load preselects the first
	 * type, so reloads on later resumes do not overwrite the user's choice.
	 */
	private boolean flag = true;

	private View attachmentLayoutParent = null;
	private LinearLayout attachmentLayout = null;

	/**
	 * Paths of picked media files, null until the first pick. finish treats null as nothing
	 * attached, and submit writes one attachment row per path that has a media type.
	 */
	private ArrayList<String> attachments = null;
	private LayoutInflater inflater = null;
	/**
	 * Shared by attachment processing and attachment opening; each call to
	 * AppUtils.showProgressDialogById receives the previous instance and the result is stored back
	 * here.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * Index-aligned with leaveRequestTypeList: entry i is the name of list element i, which lets
	 * the type dialog map its clicked index back to a type object.
	 */
	private String[] leaveRequestTypeNames = null;

	private LeaveRequestType leaveRequestType = null;
	private ArrayList<LeaveRequestType> leaveRequestTypeList = null;

	private Context mContext = null;
	
	private LeaveSyncTool qpiLeaveTool = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so that the success toast, shown from a task callback, has the activity as its
		// context.
		mContext = QPILeaveRequestActivity.this;
		setContentView(R.layout.activity_leave_request);
		
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including after a media picker closes, so the
		// type list is fetched and reloaded each time.
		new SyncLeaveTypesTask().execute();
	}

	private void initViews() {

		// Hides the icon button and turns the text button into Submit; its clicks go to this
		// activity's onClick.
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		mBtnRight = (Button) findViewById(R.id.btnTextRight);
		etLeavedays=(EditText) findViewById(R.id.etLeavedays);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(R.string.submit);
		mBtnRight.setOnTouchListener(new NoOpTouchListener());
		mBtnRight.setOnClickListener(this);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.leave_request);
		tvLeaveRequestType = (TextView) findViewById(R.id.tvLeaveType);
		tvLeaveStartTime = (TextView) findViewById(R.id.tvLeaveStartTime);
		tvLeaveEndTime = (TextView) findViewById(R.id.tvLeaveEndTime);
		tvLeaveRequestDescription = (EditText) findViewById(R.id.etLeaveRemark);
		attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		attachmentLayoutParent = findViewById(R.id.attachmentParent);
		inflater = getLayoutInflater();

	}

	/**
	 * Builds the spinner dialog that SyncLeaveTypesTask shows. It is only called while
	 * progressDialog is null, so one instance is reused across resumes.
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		// 设置进度条风格，风格为圆形，旋转的
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 设置ProgressDialog 标题
		progressDialog.setTitle("获取数据");
		// 设置ProgressDialog 提示信息
		progressDialog.setMessage("请稍候···");
		// 设置ProgressDialog 的进度条是否不明确
		progressDialog.setIndeterminate(false);
		// 设置ProgressDialog 是否可以按退回键取消
		progressDialog.setCancelable(true);
	}

	/**
	 * Lists leaveRequestTypeNames. The clicked index is looked up in leaveRequestTypeList, which
	 * works only because LoadLeaveTypesTask builds both from the same rows in the same order.
	 */
	public void onLeaveTypeClicked(View view) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.leave_request_type_empty)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setItems(leaveRequestTypeNames,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								leaveRequestType = leaveRequestTypeList
										.get(which);
								if (leaveRequestType != null) {
									tvLeaveRequestType
											.setText(leaveRequestType
													.getLeaveRequestTypeName());
								}
							}
						})
				.setNegativeButton(R.string.cancel, null).show();
	}

	public void onLeaveStartTimeClicked(View view) {
		showDateTimePicker(PICK_START_TIME);
	}

	public void onLeaveEndTimeClicked(View view) {
		showDateTimePicker(PICK_END_TIME);
	}

	/**
	 * Sets the cancel result and then goes through the overridden finish, which may still ask
	 * before closing.
	 */
	public void onBtnBackClicked(View view) {
		setResult(RESULT_CANCELED);
        finish();
	}

	/**
	 * Opens a date picker preset to now and, once a date is set, a time picker preset to now. The
	 * combined value is formatted and stored as start or end depending on type. The preference is
	 * set to true here and flipped to false by the date listener before it opens the time picker,
	 * so a repeated onDateSet from the same dialog finds false and skips it.
	 */
	private void showDateTimePicker(final int type) {
		final Calendar c = Calendar.getInstance();
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH);
		final int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		final int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
		final int minute = c.get(Calendar.MINUTE);
		// The flag lets the time picker open only once per date selection
		QPIApplication.sharedPreferences.edit()
				.putBoolean("shouldShowTimeDialog", true).commit();
		final SharedPreferences sp = QPIApplication.sharedPreferences;
		AppUtils.showDatePicker(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year,
					int month, int dayOfMonth) {
				// Written to fields rather than kept in locals because the time listener reads
				// them after this callback has returned.
				QPILeaveRequestActivity.this.year = year;
				QPILeaveRequestActivity.this.month = month;
				QPILeaveRequestActivity.this.dayOfMonth = dayOfMonth;
				boolean shouldShowTimeDialog = QPIApplication.getBoolean("shouldShowTimeDialog", true);
				if (shouldShowTimeDialog) {
					sp.edit()
					.putBoolean("shouldShowTimeDialog", false).commit();
					AppUtils.showTimePicker(QPILeaveRequestActivity.this, new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker timePicker,
										int hourOfDay, int minute) {
									QPILeaveRequestActivity.this.hourOfDay = hourOfDay;
									QPILeaveRequestActivity.this.minute = minute;
									// Formats the stored date parts together with the chosen time,
									// so the result reflects the most recent date pick.
									String dateTime = formatDateTime(
											QPILeaveRequestActivity.this.year,
											QPILeaveRequestActivity.this.month,
											QPILeaveRequestActivity.this.dayOfMonth,
											QPILeaveRequestActivity.this.hourOfDay,
											QPILeaveRequestActivity.this.minute);
									if (PICK_START_TIME == type) {
										QPILeaveRequestActivity.this.startTime = dateTime;
										tvLeaveStartTime
												.setText(QPILeaveRequestActivity.this.startTime);
									} else if (PICK_END_TIME == type) {
										QPILeaveRequestActivity.this.endTime = dateTime;
										tvLeaveEndTime
												.setText(QPILeaveRequestActivity.this.endTime);
									}
								}
							}, hourOfDay, minute);
				}
			}
		}, year, month, dayOfMonth);
	}

	/**
	 * Adds 1 to the zero-based month and pads month, day, hour and minute to two digits, leaving
	 * the year as is. For example, month 11, hour 9 and minute 5 become "12" and "09:05". The
	 * output matches the "yyyy-MM-dd HH:mm" pattern that submit parses.
	 */
	private String formatDateTime(int year, int month, int dayOfMonth,
			int hourOfDay, int minute) {
		return year + "-" + String.format("%02d", month + 1) + "-"
				+ String.format("%02d", dayOfMonth) + " "
				+ String.format("%02d", hourOfDay) + ":"
				+ String.format("%02d", minute);
	}

	/**
	 * Calls super.finish directly, bypassing the confirmation in the overridden finish. It is used
	 * after a confirmed discard and after a successful submit.
	 */
	@Override
	public void onReady() {
		super.onReady();
	    super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are processed. The request code passed on is replaced inside the
		// task by the intent's "fileType" extra whenever data is not null.
		if(resultCode == RESULT_OK){
    		mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
    		new AttachmentPickTask(requestCode, data).execute();
       	}
	}

	/**
	 * Closes at once only when no attachment list exists and the description is empty; picked
	 * times, type and day count are not checked. Otherwise a non-cancelable dialog asks first: OK
	 * deletes the attachment files and closes through onReady, while Cancel leaves the activity
	 * open.
	 */
	@Override
	public void finish() {
		if(attachments == null && AppUtils.isEmpty(tvLeaveRequestDescription.getText().toString())){
			super.finish();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.data_will_not_save);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AppUtils.deleteFiles(attachments);
					onReady();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the submit button is handled; submission runs on a background task.
		if(v == mBtnRight){
			new SubmitLeaveTask().execute();
		}
	}

	/******************* Leave Types Start *********************/
	
	private class SyncLeaveTypesTask extends AsyncTask<Void, Void, ArrayList<LeaveRequestType>>{
		/**
		 * Stays null when the request fails, which onPostExecute treats the same as an empty list.
		 */
		private ArrayList<LeaveRequestType> typeList = null;
		private XmlParseTool xmlParseTool = null;

		/**
		 * Opens the stream and parses it, closing the stream in the finally block even when
		 * parsing throws. Protocol and I/O errors are only printed, so the method returns null.
		 */
		@Override
		protected ArrayList<LeaveRequestType> doInBackground(Void... params) {
			
			String url = "http://203.0.113.10:5902/qpi/sync_SyncTbpVacation_getVacationTypeTI.do";
			try {
				xmlParseTool = new XmlParseTool();
				InputStream is = XmlParseTool.openUrlStream(url, true);
				try {
					typeList = xmlParseTool.parseVacationTypes(is);
				} finally {
					AppUtils.closeQuietly(is);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return typeList;
		}

		/**
		 * Reuses the existing dialog and dismisses it before showing it again, so repeated resumes
		 * do not stack dialogs; it is created on the first run.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			else{
				initProgressDialog();
			}
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(ArrayList<LeaveRequestType> result) {
			saveLeaveTypes(result);
		}
		
		/**
		 * Inserts fetched types only when the local type table has no rows at all, so once the
		 * table is seeded, later fetches leave it unchanged. Rows missing an id, name or state are
		 * skipped. The load task is started whether or not anything was fetched.
		 */
		protected void saveLeaveTypes(ArrayList<LeaveRequestType> result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			
			// On a failed or empty fetch the result is null or empty. The dialog is still
			// dismissed, and the picker is reloaded from the types stored before.
			if (result != null && result.size() > 0) {
				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(
						QPIPhoneProvider.LEAVE_REQUEST_TYPE_URI, null, null,
						null, null);
				if (cursor.getCount() <= 0) {
					for (LeaveRequestType type : result) {
						String leaveRequestTypeId = type.getLeaveRequestTypeId();
						String leaveRequestTypeName = type.getLeaveRequestTypeName();
						String state = type.getState();
						if(!AppUtils.isEmpty(leaveRequestTypeId)
								&& !AppUtils.isEmpty(leaveRequestTypeName)
								&& !AppUtils.isEmpty(state)){
							ContentValues values = new ContentValues();
							values.put("leaveRequestTypeId",leaveRequestTypeId);
							values.put("leaveRequestTypeName",leaveRequestTypeName);
							values.put("leaveRequestTypeState", state);
							cr.insert(QPIPhoneProvider.LEAVE_REQUEST_TYPE_URI, values);
						}
						
					}
				}
				cursor.close();
			}
			new LoadLeaveTypesTask().execute();
		}
	}

	private class LoadLeaveTypesTask extends
			AsyncTask<Void, Void, Cursor> {

		/**
		 * Runs on the background thread and keeps only types whose state column is '1'. The cursor
		 * is closed in onLeaveTypesQueried once it has been read.
		 */
		protected Cursor queryLeaveTypes(Void... params) {
			ContentResolver cr = getContentResolver();
			String selection = "leaveRequestTypeState='1'";
			Cursor cursor = cr.query(
					QPIPhoneProvider.LEAVE_REQUEST_TYPE_URI, null,
					selection, null, null);
			return cursor;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryLeaveTypes(params);
		}

		/**
		 * Clears the list in place (removeAll with itself empties it) and drops the old names,
		 * then refills both from the cursor. Rows with any empty column are skipped. If no usable
		 * rows remain, leaveRequestTypeNames stays null.
		 */
		protected void onLeaveTypesQueried(Cursor result) {
			super.onPostExecute(result);

			if (leaveRequestTypeList == null) {
				leaveRequestTypeList = new ArrayList<LeaveRequestType>();
			} else {
				leaveRequestTypeList.removeAll(leaveRequestTypeList);
				leaveRequestTypeNames = null;
			}

			if (result != null) {
				result.moveToFirst();
				LeaveRequestType type = null;
				while (!result.isAfterLast()) {
					String leaveRequestTypeId = result.getString(result.getColumnIndex("leaveRequestTypeId"));
					String leaveRequestTypeName = result.getString(result.getColumnIndex("leaveRequestTypeName"));
					String state = result.getString(result.getColumnIndex("leaveRequestTypeState"));
					if (!AppUtils.isEmpty(leaveRequestTypeId)
							&& !AppUtils.isEmpty(leaveRequestTypeName)
							&& !AppUtils.isEmpty(state)) {
						type = new LeaveRequestType();
						type.setLeaveRequestTypeId(leaveRequestTypeId);
						type.setLeaveRequestTypeName(leaveRequestTypeName);
						type.setState(state);
						leaveRequestTypeList.add(type);
					}
					result.moveToNext();
				}
				result.close();
			}

			// Names are built only from rows that passed the filter, which keeps them aligned with
			// the list indexes.
			if (leaveRequestTypeList.size() > 0) {
				leaveRequestTypeNames = new String[leaveRequestTypeList.size()];
				for (int i = 0; i < leaveRequestTypeList.size(); i++) {
					LeaveRequestType type = leaveRequestTypeList.get(i);
					leaveRequestTypeNames[i] = type.getLeaveRequestTypeName();
				}
				if (flag) {
					leaveRequestType = leaveRequestTypeList.get(0);
					tvLeaveRequestType.setText(leaveRequestType
							.getLeaveRequestTypeName());
				}
				// Cleared only inside this branch, so a first load that finds nothing still lets a
				// later non-empty load preselect a type.
				flag = false;
			}
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onLeaveTypesQueried(result);
		}

	}
	
	/******************* Leave Types End *********************/
	
	/******************* Submit Leave Submitted Start *********************/
	
	private final int LEAVE_TYPE_EMPTY = 0x110;

	private final int LEAVE_START_TIME_EMPTY = 0x111;

	private final int LEAVE_END_TIME_EMPTY = 0x112;
	
	private final int LEAVE_END_TIME_EARLIER_THAN_START_TIME = 0x113;
	
	private final int LEAVE_REQUEST_DESCRIPTION_EMPTY = 0x114;
	
	private final int LEAVE_END_TIME_SAME_AS_START_TIME = 0x115;
	
	private final int LEAVE_TIME_OVERLAP = 0x116;
	
	private final int LEAVE_DAYS = 0x117;
	
	private final int LEAVE_REAL_DAYS=0x118;
	
	/**
	 * Selects the current user's stored requests whose status is neither 2 nor 3, comparing the
	 * user id read from preferences. It returns true at the first row that
	 * AppUtils.isDateRangeOverlap reports as overlapping, closing the cursor before returning. It
	 * is called from submit on the background thread.
	 */
	private boolean hasTimeOverlap(String startTime, String endTime){
		boolean overlap = false;
		
		String selection = "leaveRequestUserId = '" + QPIApplication.getPreference("userId", "") + "'" +
							" AND leaveRequestStatus not in (2,3)";
		
		Cursor cursor =  getContentResolver().query(QPIPhoneProvider.LEAVE_REQUEST_URI,
				null, selection, null, null);
		if(cursor != null){
			String leaveStartTime, leaveEndTime;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				leaveStartTime = cursor.getString(cursor.getColumnIndex("leaveRequestStartTime"));
				leaveEndTime = cursor.getString(cursor.getColumnIndex("leaveRequestEndTime"));
				if(AppUtils.isDateRangeOverlap(startTime, endTime, leaveStartTime, leaveEndTime)){
					overlap = true;
					cursor.close();
					return overlap;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return overlap;
	}

	/**
	 * Validation and database writes run in doInBackground; the toast or form reset runs in
	 * onPostExecute on the UI thread.
	 */
	private class SubmitLeaveTask extends
			AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return submit(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onSubmitResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Checks in order: a type is chosen, start, end, description and days are non-empty, end
		 * is after start, the type id is non-empty, there is no overlap, and days is a whole
		 * number of half days. The first failing check returns its code. If either time fails to
		 * parse, the two ordering checks are skipped.
		 */
		protected Integer submit(Void... params) {
			
			description = tvLeaveRequestDescription.getText().toString();
			days=etLeavedays.getText().toString();
			if (leaveRequestType == null) {
				return LEAVE_TYPE_EMPTY;
			}else if(AppUtils.isEmpty(startTime)) {
				return LEAVE_START_TIME_EMPTY;
			}else if(AppUtils.isEmpty(endTime)){
				return LEAVE_END_TIME_EMPTY;
			}else if(AppUtils.isEmpty(description)){
				return LEAVE_REQUEST_DESCRIPTION_EMPTY;
			}
			else if(AppUtils.isEmpty(days)){
			   	return LEAVE_DAYS;	
				}
			else{
				Date date1 = AppUtils.parseDate(startTime, "yyyy-MM-dd HH:mm");
				Date date2 = AppUtils.parseDate(endTime, "yyyy-MM-dd HH:mm");
				// A null parse result skips the ordering checks instead of failing; the strings
				// from formatDateTime already match this pattern.
				if(date1 != null && date2 != null){
					if(date1.getTime() > date2.getTime()){
						return LEAVE_END_TIME_EARLIER_THAN_START_TIME;
					}
					else if(date1.getTime() == date2.getTime()){
						return LEAVE_END_TIME_SAME_AS_START_TIME;
					}
				}
				String leaveRequestTypeId = leaveRequestType.getLeaveRequestTypeId();
				if(AppUtils.isEmpty(leaveRequestTypeId)){
					return LEAVE_TYPE_EMPTY;
				}
				else{
					
					// Only reached once both times are present and correctly ordered, so the
					// overlap query compares a valid range.
					if(hasTimeOverlap(startTime, endTime)){
						return LEAVE_TIME_OVERLAP;
					}
					else{
						
						// Leave days must be a multiple of 0.5
						if(Float.parseFloat(days)*10%5!=0){
							// For example, "1.5" gives 15, and 15 % 5 is 0, so it is accepted;
							// "1.2" gives 12, leaving a remainder of 2, so it is rejected.
							return LEAVE_REAL_DAYS;
							
						}else{
						
							ContentResolver cr = getContentResolver();
							
							ContentValues values = new ContentValues();
							// The same generated id becomes serverTaskDetailId on each attachment
							// row, which links the attachments to this request.
							String id = AppUtils.generateUuid();
							values.put("leaveRequestId", id);
							values.put("leaveRequestTypeId", leaveRequestTypeId);
							values.put("leaveRequestTypeName", leaveRequestType.getLeaveRequestTypeName());
							values.put("leaveRequestStartTime", startTime);
							values.put("leaveRequestEndTime", endTime);
							values.put("leaveRequestSubmitTime", AppUtils.formatMillis(new Date().getTime(), "yyyy-MM-dd HH:mm"));
							// Marked unsynced with status "0", so it also counts in later overlap
							// checks, which exclude only statuses 2 and 3.
							values.put("leaveRequestSync", "0");
							values.put("leaveRequestDescription", description);
							values.put("leaveRequestStatus", "0");
							values.put("vacationDay", days);
							values.put("leaveRequestUserId", QPIApplication.getPreference("userId", ""));
							cr.insert(
									QPIPhoneProvider.LEAVE_REQUEST_URI,
									values);
							
							if(attachments != null){
								ContentValues attachmentValues = null;
								int mediaType = 0;
								for (String path : attachments) {
									mediaType = AppUtils.getMediaType(path);
									// Paths for which AppUtils.getMediaType returns 0 get no
									// attachment row.
									if(mediaType != 0){
										attachmentValues = new ContentValues();
										attachmentValues.put("serverTaskDetailId", id);
										attachmentValues.put("attachmentType", "LEAVE_REQUEST_ATTACHMENT");
										attachmentValues.put("userAccount", QPIApplication.getPreference("userAccount", ""));
										attachmentValues.put("localPath", path);
										attachmentValues.put("status", "3");
										attachmentValues.put("type", String.valueOf(mediaType));
										attachmentValues.put("fileId", AppUtils.generateUuid());
										attachmentValues.put("size", "0");
										// Files whose path contains "self_modified_" are flagged
										// "1", the same marker that picks the modified-image
										// layout in onMediaProcessed.
										attachmentValues.put("doModified", path.contains("self_modified_") ? "1" : "0");
										cr.insert(
												QPIPhoneProvider.TASK_ATTACHMENTS_URI,
												attachmentValues);
									}
								}
							}
							
							// -1 tells onSubmitResult that the request was stored.
							return -1;
						}
					}
				}
			}
		}

		/**
		 * Shows one toast per error code and leaves the form as it is, so the user can correct it.
		 * On -1 it clears the times, description, type label and attachment views, sets -1 as the
		 * activity result (the value of RESULT_OK), and closes through onReady without
		 * confirmation.
		 */
		protected void onSubmitResult(Integer result) {
			super.onPostExecute(result);

			if (QPILeaveRequestActivity.this.LEAVE_TYPE_EMPTY == result) {
				Toast.makeText(QPILeaveRequestActivity.this,
						R.string.leave_request_type_empty, Toast.LENGTH_SHORT)
						.show();
			} else if (QPILeaveRequestActivity.this.LEAVE_START_TIME_EMPTY == result) {
				Toast.makeText(QPILeaveRequestActivity.this,
						R.string.leave_request_start_time_empty,
						Toast.LENGTH_SHORT).show();
			} else if (QPILeaveRequestActivity.this.LEAVE_END_TIME_EMPTY == result) {
				Toast.makeText(QPILeaveRequestActivity.this,
						R.string.leave_request_end_time_empty,
						Toast.LENGTH_SHORT).show();
			}else if (QPILeaveRequestActivity.this.LEAVE_END_TIME_EARLIER_THAN_START_TIME == result) {
				Toast.makeText(QPILeaveRequestActivity.this,
						R.string.end_time_earlier_than_start_time,
						Toast.LENGTH_SHORT).show();
			}else if (QPILeaveRequestActivity.this.LEAVE_REQUEST_DESCRIPTION_EMPTY == result) {
				Toast.makeText(QPILeaveRequestActivity.this,
						R.string.leave_request_description_empty,
						Toast.LENGTH_SHORT).show();
			}else if (QPILeaveRequestActivity.this.LEAVE_END_TIME_SAME_AS_START_TIME == result) {
				Toast.makeText(QPILeaveRequestActivity.this,
						R.string.end_time_same_as_start_time,
						Toast.LENGTH_SHORT).show();
			}else if (QPILeaveRequestActivity.this.LEAVE_TIME_OVERLAP == result) {
				Toast.makeText(QPILeaveRequestActivity.this,
						R.string.leave_request_overlap,
						Toast.LENGTH_SHORT).show();
			}else if(QPILeaveRequestActivity.this.LEAVE_DAYS == result){
				Toast.makeText(QPILeaveRequestActivity.this,
						R.string.leave_request_days_isnull,
						Toast.LENGTH_SHORT).show();
			}else if(QPILeaveRequestActivity.this.LEAVE_REAL_DAYS == result){
				Toast.makeText(QPILeaveRequestActivity.this,
						R.string.leave_request_days_isreal,
						Toast.LENGTH_SHORT).show();
			}
			else if (-1 == result) {
				tvLeaveStartTime.setText("");
				startTime = null;
				tvLeaveEndTime.setText("");
				tvLeaveRequestDescription.setText("");
				description="";
				tvLeaveRequestType.setText("");
				endTime = null;
				if(attachments != null && attachments.size() > 0){
					// The list is emptied rather than the files deleted as in finish's discard
					// path, because the rows just inserted refer to these paths.
					attachments.removeAll(attachments);
					attachmentLayout.removeAllViews();
				}
				Toast.makeText(mContext, R.string.leave_request_submit_successfully, Toast.LENGTH_SHORT).show();
				QPILeaveRequestActivity.this.setResult(result);
				onReady();
			}
		}
	}
	
	/******************* Submit Leave Submitted End *********************/
	
	private class AttachmentPickTask extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * Overwritten from the intent's "fileType" extra in processPickedMedia, and read again in
    	 * onMediaProcessed to choose each view's layout.
    	 */
    	private int requestCode = -1;
    	private Intent data = null;
    	private ArrayList<File> mediaFiles = null;
    	private LayoutInflater inflater = null;
    	
		@Override
		protected Void doInBackground(Void... params) {
			return processPickedMedia(params);
		}

		@Override
	    protected void onPostExecute(Void result) {
			onMediaProcessed(result);	
	    }
    	
    	public AttachmentPickTask(int requestCode, Intent data){
    		this.requestCode = requestCode;
    		this.data = data;
    		inflater = getLayoutInflater();
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// onActivityResult has already shown a dialog through this helper; passing
    		// mProgressDialog lets the helper receive the one being replaced.
    		mProgressDialog = AppUtils.showProgressDialogById(QPILeaveRequestActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
    	}
    	
    	/**
    	 * Runs on the background thread. The photos case locks every path in the PHOTOS_KEY list,
    	 * while the other two cases lock a single file taken from the intent. The resulting paths
    	 * are appended to attachments, which is created on the first pick, so repeated picks
    	 * accumulate.
    	 */
    	protected Void processPickedMedia(Void... params) {
    		mediaFiles = new ArrayList<File>();
    		if(data != null){
    			requestCode=data.getIntExtra("fileType", 0);
    		}
			// 274: images, 275: video, 277: audio
			switch (requestCode) {
			case 274:
				ArrayList<String> photos = data.getStringArrayListExtra("PHOTOS_KEY");
				if(photos != null && photos.size() > 0){
					for (String photoPath : photos) {
						File file = AppUtils.lockMediaFile(photoPath);
						mediaFiles.add(file);
					}
				}
				break;
			case 275:
				File file = AppUtils.lockCapturedMedia(data);
				mediaFiles.add(file);
				break;
			case 277:
				File recordedFile = AppUtils.lockRecordedMedia(data);
                mediaFiles.add(recordedFile);
				break;
			default:
				break;
			}
			
			if(mediaFiles != null && mediaFiles.size() > 0){
				if(attachments == null){
					attachments = new ArrayList<String>();
				}
				for (File mediaFile : mediaFiles) {
					attachments.add(mediaFile.getPath());
				}
			}
			return null;
		}
		
		protected void onMediaProcessed(Void result) {
			super.onPostExecute(result);
			
			// Dismissed before any views are built, so it closes even when nothing was picked.
			AppUtils.dismissDialog(mProgressDialog);
			
			if(inflater == null){
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			if(mediaFiles != null && mediaFiles.size() > 0){
				// The attachment container is shown only once something has been picked.
				if(attachmentLayoutParent.getVisibility() != View.VISIBLE){
					attachmentLayoutParent.setVisibility(View.VISIBLE);
				}
				View attachment = null;
				for (File file : mediaFiles) {
					MediaAttachment mediaAttachment = new MediaAttachment();
					switch (requestCode) {
					case 274:
						if(file.getPath().contains("self_modified_")){
							attachment = inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
						}
						else{
							attachment = inflater.inflate(R.layout.image_attach_button, null);
						}
						// The MediaAttachment type differs from the request code: 274 maps to 272,
						// 275 maps to 273, and 277 maps to 274.
						mediaAttachment.type = 272;
						break;
					case 275:
						attachment = inflater.inflate(R.layout.video_attach_button, null);
						mediaAttachment.type = 273;
						break;
					case 277:
						attachment = inflater.inflate(R.layout.audio_attach_button, null);
						mediaAttachment.type = 274;
						break;
					default:
						break;
					}
					
					// Files with no matching layout, or null files, get no view; clearing
					// attachment keeps the next file from reusing this view.
					if(attachment != null && file != null){
						mediaAttachment.mediaFile = file;
						attachment.setTag(mediaAttachment);
						attachment.setClickable(true);
						attachment.setOnClickListener(listener);
						attachmentLayout.addView(attachment);
						attachment = null;
					}
					boolean shouldContinuousShooting = QPIApplication.sharedPreferences.getBoolean(
							"SHOULD_CONTINUOUS_SHOOTING", false);
					// Checked inside the per-file loop, so for a 274 pick with the preference set,
					// takePhoto is started once for each file handled; each new pick returns
					// through onActivityResult.
					if(requestCode == 274 && shouldContinuousShooting){
						AppUtils.takePhoto(QPILeaveRequestActivity.this, 274);
					}
				}
			}
			// Drops references once the views are built; this task instance is not run again.
			mediaFiles = null;
			data = null;
			inflater = null;
		}
    }
	
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// The tag is the MediaAttachment set in onMediaProcessed; views without one are
			// ignored.
			MediaAttachment mediaAttachment = (MediaAttachment) view.getTag();
			if (mediaAttachment != null) {
	               // 277: attachment still has to be downloaded
	               if (mediaAttachment.pathType != 277) {
						mProgressDialog = AppUtils.showProgressDialogById(QPILeaveRequestActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
						AppUtils.decryptAndOpenFile(mediaAttachment.mediaFile.getPath(), QPILeaveRequestActivity.this, mProgressDialog);
	               } else if (mediaAttachment.pathType == 277) {
	   				mProgressDialog = AppUtils.showProgressDialogById(QPILeaveRequestActivity.this, -1, R.string.download_in_progress, true, false, mProgressDialog);
						DownloadListener downloadListener = new DownloadListener() {
							@Override
							public void onDownloadComplete() {
								mProgressDialog.dismiss();
							}
						};
						// Downloads by fileId, and the listener dismisses the progress dialog when
						// the download finishes.
						DownloadTask task = new DownloadTask(QPILeaveRequestActivity.this, true);
						task.setListener(downloadListener);
						task.execute(new String[]{mediaAttachment.fileId});
				}
			}
		}
	};
}
