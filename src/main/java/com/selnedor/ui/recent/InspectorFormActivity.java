/*
 * Shows an inspection form built from a task's stored table format and returns the filled-in
 * values to the caller. onCreate reads the task and area ids from the intent and starts
 * TaskLoader. TaskLoader fetches the TaskRecord from DatabaseHelper off the main thread, then
 * hands its table format to loadForm on the main thread. loadForm treats each top-level JSON key
 * as a field type and adds text, number, time or select rows. It records entered values in
 * editextList and optionList and required column names in requiredKeys. The submit listener checks
 * these collections, packs the values into a JSON result keyed by the area id and finishes with
 * RESULT_OK; a "gps" key makes loading start location tracking, which is stopped when the screen
 * is left.
 */
package com.selnedor.ui.recent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvifen.pn.R;
import com.selnedor.application.NoticeApplication;
import com.selnedor.model.TaskRecord;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 巡检填写表单Activity */
public class InspectorFormActivity extends PNBaseActivity {
	
	/**
	 * Request code for the location settings screen; onActivityResult matches it to recheck GPS
	 * and reopen settings until it is on.
	 */
	private static final int REQUEST_GPS_SETTING_PANNEL = 0x123;
	
	/**
	 * Set by TaskLoader in the background; the submit listener ignores clicks while it is still
	 * null.
	 */
	private TaskRecord task = null;
	/**
	 * JSON text of the form layout taken from the loaded task; parsed only in loadForm.
	 */
	private String tableFormat = null;
	private LayoutInflater layoutInflater = null;
	private LinearLayout formLayout = null;
	/**
	 * Set when the format has a "gps" key; it decides whether coordinates are added on submit and
	 * whether onDestroy stops location.
	 */
	private boolean doNeedPosition = false;
	//所有EditText的列表
	private Map<String, EditText> editextList = null;
	//所有从选择项的列表
	private Map<String, String> optionList = null;
	
	/**
	 * Becomes the single key of the "result" object on submit.
	 */
	private String areaId = null;
	private String taskId = null;
	/**
	 * Database helper opened for the account name read in onCreate.
	 */
	private DatabaseHelper mSQLiteManage = null;
	private String mAccount = null;

	private ImageButton btnRight = null;
	private TextView tvRight = null;
	
	//所有带星标(必填项)的key列表
	private ArrayList<String> requiredKeys = new ArrayList<String>();
	//附件的列表
	private ArrayList<String> attachmentList = new ArrayList<String>();
	
	/**
	 * 生命周期函数: 生成
	 * @param savedInstanceState 含保存Activity信息的Bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspector_form);
		showLoading();
		// The account preference falls back to an empty string, so the helper is still created
		// when no account is stored.
		mAccount = AppUtils.getStringPref(this, "account_pn", "");
		mSQLiteManage = new DatabaseHelper(this, mAccount);
		Intent data = getIntent();
		if(data != null){
			taskId = data.getStringExtra("TASK_EXTRA_KEY");
			areaId = data.getStringExtra("AREA_ID_EXTRA_KEY");
			
			// A blank task id closes the screen at once since there is nothing to load.
			if(!AppUtils.isBlank(taskId)){
				new TaskLoader(taskId).execute();
			} else {
				finish();
			}
		}
	}
	
	
	/**
	 * Wires the title bar and looks up the form container and inflater; it must run before
	 * TaskLoader finishes, because loadForm adds rows to formLayout with layoutInflater.
	 */
	private void showLoading() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back returns RESULT_CANCELED and also stops location updates that a "gps" form
				// may have started.
				setResult(Activity.RESULT_CANCELED);
				finish();
				NoticeApplication.instance.stopLocation();
			}
		});
		
		btnRight = (ImageButton) findViewById(R.id.btnRight_ib);
		btnRight.setOnClickListener(onclickListener);
		tvRight = (TextView)findViewById(R.id.tvRight);
		tvRight.setText(R.string.submit);
		
		formLayout = (LinearLayout) findViewById(R.id.formLayout);
		layoutInflater = getLayoutInflater();
		
	}
	
	/**
	 * Each failed check returns early, leaving the screen open with no result set.
	 */
	private View.OnClickListener onclickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(task == null){
				return;
			}
			JSONObject formDataJson = new JSONObject();
			//判断必填项的EditText
			if(editextList != null && editextList.size() > 0){
				// Text and number values are stored under their column label; a field tagged "y"
				// with blank content aborts the submit.
				for(String key : editextList.keySet()){
					EditText et = editextList.get(key);
					String content= et.getText().toString();
					boolean isRequired = "y".equals((String)et.getTag());
					if(isRequired && AppUtils.isBlank(content)){
						return;
					}
					try {
						formDataJson.put(key, content);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
				}
			}
			//判断必填的Select 
			if(optionList != null && optionList.size() > 0){
				// Chosen options and picked times are copied only when non-blank; a blank one
				// listed as required aborts.
				for(String key : optionList.keySet()){
					String content= optionList.get(key);
					if(!AppUtils.isBlank(content)){
						try {
							formDataJson.put(key, content);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
					}else if(requiredKeys.contains(key)){
						return;
					}
					
				}
			}
			// Every required key except the attachment marker must have a non-blank value in
			// optionList, which holds select and time answers; required text fields are checked
			// only by their tag above.
			for(String key : requiredKeys){
				if(!"fileAffix".equals(key)
						&& (optionList == null || AppUtils.isBlank(optionList.get(key)))){
					return;
				}
			}
			// A "fileAffix" key in the format demands at least one attachment.
			if(requiredKeys.contains("fileAffix") 
					&& attachmentList.size() <= 0){
				return;
			}
			
			//加入位置信息
			if(doNeedPosition){
				NoticeApplication app = NoticeApplication.instance;
				String latitude = app.getLatitude();
				// Coordinates go longitude first, e.g. longitude 116.4 and latitude 39.9 give
				// "116.4,39.9".
				String gps = app.getLongitude() + "," + latitude;
				try {
					formDataJson.put("gps", gps);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			}
			String submitTime = AppUtils.formatDate(new Date().getTime(), "yyyy-MM-dd HH:mm:ss");
			try {
				formDataJson.put("submitTime", submitTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Result shape is {"result":{areaId:{fields}},"taskId":taskId}, returned as a string
			// extra together with the attachments, the task's revoke url and taskId.
			JSONObject resultObjectJson = new JSONObject();
			try {
				resultObjectJson.put(areaId, formDataJson);
				JSONObject resultJson = new JSONObject();
				resultJson.put("result", resultObjectJson);
				resultJson.put("taskId", taskId);
				String resultStr = resultJson.toString();
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("result", resultStr);
				bundle.putSerializable("attachments", attachmentList);
				bundle.putString("revoke url", task.getRevokeUrl());
				bundle.putString("taskId", taskId);
				data.putExtras(bundle);
				setResult(Activity.RESULT_OK, data);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Location is stopped even when building the result threw.
			NoticeApplication.instance.stopLocation();
		}
	};
	
	/**
	 * Loads the task by id in doInBackground and, back on the main thread, either builds the form
	 * or closes the screen when no record exists.
	 */
	private class TaskLoader extends AsyncTask<Void, Void, TaskRecord> {
		
		private String taskId = null;
		
		public TaskLoader(String taskId) {
			this.taskId = taskId;
		}
		
		@Override
		protected TaskRecord doInBackground(Void... params) {
			TaskRecord taskRecord = mSQLiteManage.getTaskById(taskId);
			// Stored in the outer field here so the submit listener can see the task.
			task = taskRecord;
			return taskRecord;
		}

		@Override
		protected void onPostExecute(TaskRecord result) {
			super.onPostExecute(result);
			if(result != null){
				tableFormat = result.getTableFormat();
				loadForm();
			}else {
				finish();
			}
		}
	}
	
	/**加载表单*/
	private void loadForm() {
		try {
			// JSON keys are unique, so the format holds at most one field of each type, e.g.
			// {"text":{...},"select":{...}} gives one text row and one select row; unknown keys
			// are skipped, and a value that is not an object throws and stops the remaining rows.
			JSONObject formJson = new JSONObject(tableFormat);
			if(formJson.length() > 0){
				Iterator<String> keys = formJson.keys();
				while(keys.hasNext()){
					String key = keys.next();
					JSONObject config = formJson.getJSONObject(key);
					if("text".equals(key)){
						addTextField(config, key);
					}else if("num".equals(key)){
						addTextField(config, key);
					}else if("time".equals(key)){
						//添加时间
						addTimeField(config);
					}else if("fileAffix".equals(key)){
						// Only recorded here; the attachment count is checked on submit.
						requiredKeys.add("fileAffix");
					}else if("gps".equals(key)){
						doNeedPosition = true;
						// With GPS off the settings screen opens, and location starts later from
						// onActivityResult once GPS is on.
						if(!AppUtils.isGpsEnabled(this)){
							AppUtils.openLocationSettings(this, REQUEST_GPS_SETTING_PANNEL);
						}else {
							NoticeApplication.instance.startLocation();
						}
					}else if("select".equals(key)){
						//添加下拉菜单
						addSelectField(config);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/** 添加文本框 */
	private void addTextField(JSONObject config, String key){
		if(config != null && config.length() > 0){
			try {
				// colName, isRequired and colLength are read with getString, so a missing one
				// throws and the row is not added.
				View view = layoutInflater.inflate(R.layout.text_and_edit, null);
				TextView tv = (TextView)view.findViewById(R.id.tv);
				String text = config.getString("colName");
				tv.setText(text);
				EditText et = (EditText)view.findViewById(R.id.et);
				
				if(editextList == null){
					editextList = new HashMap<String, EditText>();
				}
				// The column label is both the map key and the key its value is submitted under.
				editextList.put(text, et);
				
				String isRequired = config.getString("isRequired");
				//设置tag（是否必填）
				isRequired = AppUtils.isBlank(isRequired) ? "n" : isRequired;
				et.setTag(isRequired);
				
				//如果是数字类型
				if("num".equals(key)){
					et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
				String colLength = config.getString("colLength");
				if(!AppUtils.isBlank(colLength)){
					try {
						// An unparsable length is ignored and no length filter is set.
						int maxLength = Integer.parseInt(colLength);
						et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
					} catch (Exception e) {
					}
				}
				formLayout.addView(view);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**添加下拉菜单*/
	private void addSelectField(JSONObject config) {
		if(config != null && config.length() > 0){
			try {
				// Every select column goes into requiredKeys whatever its config says, so each
				// must be chosen before submit.
				final String colName = config.getString("colName");
				View view = layoutInflater.inflate(R.layout.text_and_select, null);
				TextView tv = (TextView)view.findViewById(R.id.tv);
				tv.setText(colName);
				requiredKeys.add(colName);
				final TextView tvContent = (TextView)view.findViewById(R.id.tvContent);
				String colContent = config.getString("colContent");
				//选项以"|"分隔
				final String[] options = colContent.split("\\|");
				if(options != null && options.length > 0){
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(InspectorFormActivity.this)
							.setTitle(R.string.options)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setItems(options, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String textContent= options[which];
									tvContent.setText(textContent);
									if(optionList == null){
										optionList = new HashMap<String, String>();
									}
									// The chosen text is stored under the column label for the
									// submit handler.
									optionList.put(colName, textContent);
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.create().show();
						}
					});
				}
				formLayout.addView(view);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**添加时间*/
	private void addTimeField(JSONObject config) {
		// The column is required only when isRequired is "y"; the chosen value lives in optionList
		// under the column label.
		if(config != null && config.length() >= 0){
			try {
				final String colName = config.getString("colName");
				View view = layoutInflater.inflate(R.layout.text_and_select, null);
				TextView tv = (TextView)view.findViewById(R.id.tv);
				tv.setText(colName);
				String isRequired= config.getString("isRequired");
				if("y".equals(isRequired)){
					requiredKeys.add(colName);
				}
				final TextView tvContent = (TextView)view.findViewById(R.id.tvContent);
				// Captured once when the row is built; its date and time are the picker defaults
				// on every click.
				final Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int monthOfYear = calendar.get(Calendar.MONTH);
				int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
				
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppUtils.showDatePicker(InspectorFormActivity.this, 
								new DatePickerDialog.OnDateSetListener() {
							
									@Override
									public void onDateSet(DatePicker datePicker, int year,
											int monthOfYear, int dayOfMonth) {
										// The date picker's month is zero-based, so month 0 and
										// day 5 give "-01-05" after the year.
										final StringBuilder sb = new StringBuilder();
										sb.append(year).append("-")
										  .append(String.format("%02d", monthOfYear + 1)).append("-")
										  .append(String.format("%02d", dayOfMonth));
										
										int defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
										int defaultMinute = calendar.get(Calendar.MINUTE);
										AppUtils.showTimePicker(InspectorFormActivity.this, 
												new TimePickerDialog.OnTimeSetListener() {
											
											@Override
											public void onTimeSet(TimePicker view, int hourOfDay,
													int minute) {
												// Choosing the time completes the string, e.g. hour
												// 9 and minute 7 append " 09:07:00".
												sb.append(" ");
												sb.append(String.format("%02d", hourOfDay));
												sb.append(":");
												sb.append(String.format("%02d", minute));
												sb.append(":00");
												String dateString = sb.toString();
												// The string is parsed and formatted again with the
												// same pattern before it is shown and stored.
												Date date = AppUtils.parseDate(dateString, "yyyy-MM-dd HH:mm:ss");
												dateString = AppUtils.formatDate(date.getTime(), "yyyy-MM-dd HH:mm:ss");
												tvContent.setText(dateString);
												if(optionList == null){
													optionList = new HashMap<String, String>();
												}
												optionList.put(colName, dateString);
											}
											
										}, defaultHour, defaultMinute);
										
									}
								}, year, monthOfYear, dayOfMonth);
					}
				});

			
				formLayout.addView(view);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Location is stopped only when this form asked for it.
		if(doNeedPosition){
			NoticeApplication.instance.stopLocation();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(REQUEST_GPS_SETTING_PANNEL == requestCode){
			if(!AppUtils.isGpsEnabled(this)){
				AppUtils.openLocationSettings(this, REQUEST_GPS_SETTING_PANNEL);
			}else {
				NoticeApplication.instance.startLocation();
			}
		}
	}
}
