/*
 * Lets a user finish an equipment patrol: it shows the photos passed in the launching Intent as
 * clickable attachment views. On submit it turns each PatrolTask's column definitions into an
 * extended-result JSON string, writes a patrol record and moves the task's next due time forward
 * through the content provider. It then stores one route row plus attachment rows that share a
 * UUID. buildExtendedResult and buildFieldJson set the isExcept field while reading values, and
 * insertPatrolRecord reads and clears it, so each task's result must be built just before its
 * record is inserted. Submitting always closes the screen with a success or failure toast.
 */
package com.talvifen.equipment.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.MessageRunnable;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentFinishedSubmitActivity extends BaseFlingActivity implements View.OnClickListener,MessageRunnable.MessageListener2 {

	private TextView submit = null;
	private TextView tvtitle = null;
	private String projectID = null;
	private String checkId = null;
	private String param = null;
	private List<PatrolTask> list = null;
	/**
	 * Set by the result builders when a value is out of range or marks an exception;
	 * insertPatrolRecord reads it and resets it.
	 */
	private boolean isExcept = false;
	private ArrayList<String> mPhotos;
	private LinearLayout mAttachmentLayout;
	private LayoutInflater mInflater;
	private View mAttachmentLayoutParent;
	/**
	 * Paths of the locked copies of the photos, in display order; created in initViews, and each
	 * one becomes an attachment row on submit.
	 */
	private ArrayList<String> mAttachments;
	private ProgressDialog mProgressDialog;
	/**
	 * Shared full-timestamp format, used both to parse today's window bounds and to stamp submit
	 * times, so compared and stored times follow one pattern.
	 */
	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Click handler shared by every attachment view; it reads back the MediaAttachment that
	 * addAttachmentView stored as the view's tag.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			MediaAttachment ma = (MediaAttachment) v.getTag();
			if (ma != null) {
				// Any path type other than 277 is opened from the local file, with the progress
				// dialog handed to decryptAndOpenFile; 277 instead downloads by fileId and
				// dismisses the dialog when the download completes.
				if (ma.pathType != 277) {
					mProgressDialog = AppUtils.showProgressDialogById(EquipmentFinishedSubmitActivity.this, -1,
							R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					AppUtils.decryptAndOpenFile(ma.mediaFile.getPath(), EquipmentFinishedSubmitActivity.this,
							mProgressDialog);
				} else if (ma.pathType == 277) {
					mProgressDialog = AppUtils.showProgressDialogById(EquipmentFinishedSubmitActivity.this, -1,
							R.string.download_in_progress, true, false, mProgressDialog);
					DownloadListener listener = new DownloadListener() {
						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
						};
					};
					DownloadTask task = new DownloadTask(EquipmentFinishedSubmitActivity.this);
					task.setListener(listener);
					task.execute(ma.fileId);
				}
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_finished_submit_layout);
		Intent intent = getIntent();
		// Photo paths may be absent; the null check below covers that, and paths whose file does
		// not exist are skipped.
		mPhotos = intent.getStringArrayListExtra("PHOTOS_KEY");
		projectID = intent.getStringExtra("projectid");
		checkId = intent.getStringExtra("checkid");
		param = intent.getStringExtra("param");
		list = (List<PatrolTask>) intent.getSerializableExtra("list");
		// initViews must run first, because it creates mAttachments and looks up the layouts that
		// the loop and the visibility check use.
		initViews();
		if (mPhotos != null) {
			for (String path : mPhotos) {
				File f = new File(path);
				if (f != null && f.exists()) {
					// The inflater is fetched only once a real file is found, but always before
					// addAttachmentView, which inflates with it.
					if (null == mInflater) {
						mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					}
					// The path that is stored and shown comes from the file returned by
					// lockMediaFile, not from the original photo path.
					f = AppUtils.lockMediaFile(path);
					mAttachments.add(f.getPath());
					addAttachmentView(f);
				}
			}
		}
		// Hides the attachment area when no photo was added; addAttachmentView shows it again
		// whenever it adds a view.
		if (mAttachments.size() == 0) {
			mAttachmentLayoutParent.setVisibility(View.GONE);
		}
	}

	private void initViews() {
		tvtitle = (TextView) findViewById(R.id.tvTitle);
		mAttachments = new ArrayList<String>();
		mAttachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);
		mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		if (tvtitle != null) {
			tvtitle.setText(R.string.finish_submit);
		}
		submit = (TextView) findViewById(R.id.finishsubmit);
		submit.setOnClickListener(this);
	}

	private void addAttachmentView(File file) {
		View vAttachment = null;
		MediaAttachment ma = new MediaAttachment();
		// Media types 1, 3 and 2 pick the image, audio and video layouts; any other type leaves
		// vAttachment null, so no view is added. Images whose path contains "self_modified_" get
		// the modified-image layout.
		switch (AppUtils.getMediaType(file.getPath())) {
		case 1:
			if (file.getPath().contains("self_modified_")) {
				vAttachment = mInflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
			} else {
				vAttachment = mInflater.inflate(R.layout.image_attach_button, null);
			}
			ma.type = 272;
			break;
		case 3:
			vAttachment = mInflater.inflate(R.layout.audio_attach_button, null);
			ma.type = 274;
			break;
		case 2:
			vAttachment = mInflater.inflate(R.layout.video_attach_button, null);
			ma.type = 273;
			break;
		default:
			break;
		}
		if (vAttachment != null && file != null) {
			ma.mediaFile = file;
			if (mAttachmentLayoutParent.getVisibility() == View.GONE) {
				mAttachmentLayoutParent.setVisibility(View.VISIBLE);
			}
			mAttachmentLayout.addView(vAttachment);
			// The shared listener reads this tag on click, so the view only responds if the tag is
			// set.
			vAttachment.setTag(ma);
			vAttachment.setClickable(true);
			vAttachment.setOnClickListener(listener);
		}
	}

	/**
	 * Closes the screen without storing anything.
	 */
	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (submit == v) {
			// Counts tasks whose extended result came back empty; tasks outside their time window
			// are neither counted nor recorded.
			int flag = 0;
			if (list != null && list.size() > 0) {
				for (PatrolTask exceptTask : list) {
					Date currend = new Date();
					DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
					String type = exceptTask.getIntervalType();
					// Tasks with interval type "2" are only recorded inside today's window. With
					// start 08:00:00 and end 18:00:00, a submit at 12:00 builds and inserts a
					// record, while one at 07:00 or 19:00 does nothing for that task. A window
					// that fails to parse is logged and the task is skipped.
					if ("2".equals(type)) {
						String startTime = df1.format(currend) + " " + exceptTask.getStartTime();
						String endTime = df1.format(currend) + " " + exceptTask.getEndTime();
						Date sDate = null;
						Date eDate = null;
						try {
							sDate = sdf.parse(startTime);
							eDate = sdf.parse(endTime);
							if (currend.getTime() >= sDate.getTime()) {
								if (currend.getTime() > eDate.getTime()) {
									
								} else {
									// "noDeviceInfor" means nothing was collected, so the record
									// is written without an extended result; any other non-empty
									// string is stored as the JSON result.
									String result = buildExtendedResult(exceptTask.getExtendedCol());
									if (AppUtils.isEmpty(result)) {
										flag++;
									} else if("noDeviceInfor".equals(result)){
										insertPatrolRecord(exceptTask,null);
									}else {
										insertPatrolRecord(exceptTask,result);
									}
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}else {
						// Tasks of any other interval type follow the same three outcomes, with no
						// time check.
						String result = buildExtendedResult(exceptTask.getExtendedCol());
						if (AppUtils.isEmpty(result)) {
							flag++;
						} else if("noDeviceInfor".equals(result)){
							insertPatrolRecord(exceptTask,null);
						}else {
							insertPatrolRecord(exceptTask,result);
						}
					}
				}
			}
			// When every task failed, nothing is stored and the screen closes with a failure
			// toast; an empty task list also takes this branch, because both counts are 0.
			if (flag == list.size()) {
				Toast.makeText(EquipmentFinishedSubmitActivity.this,
						getResources().getString(R.string.submit_failed_text), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				ContentValues values = new ContentValues();
				// This one id becomes the route row's patrolRouteId and every attachment row's
				// serverTaskDetailId, which ties them together.
				String id = AppUtils.generateUuid();
				values.put("projectId", projectID);
				values.put("userId", QPIApplication.getPreference("userId", ""));
				values.put("submitTime", sdf.format(new Date()));
				values.put("patrolRouteId", id);
				// The markers are checked in this order, so a param holding several of them takes
				// the first match; with none of them, checkId is stored as deviceId.
				if (param.contains("@05")) {
					values.put("guardTourThemeId", checkId);
				} else if (param.contains("@01")) {
					values.put("checkPointId", checkId);
				} else if (param.contains("@06")) {
					values.put("devicePatrolId", checkId);
				} else {
					values.put("deviceId", checkId);
				}
				values.put("isSyncStatus", "0");
				getContentResolver().insert(QPIPhoneProvider.EQUIP_ROUTE_INFOR_URI, values);

				if (mAttachments != null && mAttachments.size() > 0) {
					for (int i = 0; i < mAttachments.size(); i++) {
						String path = mAttachments.get(i);
						int type = AppUtils.getMediaType(path);
						// Paths whose media type is 0 are not recorded as attachments.
						if(type == 0){
							continue;
						}
						values = new ContentValues();
						values.put("serverTaskDetailId", id);
						values.put("attachmentType", "EQUIPSOUTE_ATTACHMENT");
						values.put("userAccount",
								QPIApplication.getPreference("userAccount", null));
						values.put("localPath", path);
						values.put("status", "3");
						values.put("type", String.valueOf(type));
						values.put("fileId", AppUtils.generateUuid());
						values.put("size", "0");
						values.put("unloadFlag", "0");
						// Flags attachments whose path has the "self_modified_" prefix, the same
						// test addAttachmentView uses to pick the modified-image layout.
						values.put("doModified", path.contains("self_modified_") ? "1":"0");
						getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
					}
				}
				// Reaching this point means at least one task produced a result; one or more
				// failed tasks still turn the toast into a failure message, although the records
				// and the route row are already written.
				if (flag == 0) {
					Toast.makeText(EquipmentFinishedSubmitActivity.this,
							getResources().getString(R.string.submit_successfully), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(EquipmentFinishedSubmitActivity.this,
							getResources().getString(R.string.submit_failed_text), Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		}
	}


	
	/**
	 * Builds the extended result JSON array from the task's column definitions.
	 * Returns "noDeviceInfor" when nothing is collected, "" when a required value
	 * is missing or a column fails to parse, and null on other errors.
	 */
	private String buildExtendedResult(String colContent) {
		JSONObject json;
		String result=null;
		// Cleared here so the flag reflects only this task's values, which insertPatrolRecord then
		// reads.
		isExcept = false;
		JSONArray arr = new JSONArray();
		try {
			// An empty definition returns null before any parsing.
			if (AppUtils.isEmpty(colContent)) {
				return result;
			}
			JSONObject dataJson = new JSONObject(colContent);
			// A definition object with no keys leaves result null, so the caller gets null rather
			// than "noDeviceInfor".
			if (dataJson.length() > 0) {
				Iterator it = dataJson.keys();
				while (it.hasNext()) {
					JSONObject subJson=null;
					String colTag = (String) it.next();
					JSONArray jsonArr = dataJson.getJSONArray(colTag);
					if (null != jsonArr && jsonArr.length() > 0) {
						// Text and number columns share buildFieldJson; when it returns null (a
						// required value missing or an entry failing), the whole task ends at once
						// with "".
						if ("text".equals(colTag)) {					
							json = buildFieldJson(jsonArr,colTag);
							if(json == null){
								return "";
							}
							arr.put(json);	
						} else if ("num".equals(colTag)) {
							json = buildFieldJson(jsonArr,colTag);
							if(json == null){
								return "";
							}
							arr.put(json);			
						} else if ("time".equals(colTag)) {
							   // Each required time column is filled with the current timestamp;
							   // optional ones are left out.
							   subJson = new JSONObject();
								for (int i = 0; i < jsonArr.length(); i++) {
									try {
									JSONObject obj = jsonArr.getJSONObject(i);
									String colName = "";
									String isRequired = "N";
									Iterator it2 = obj.keys();
									while (it2.hasNext()) {
										String key = (String) it2.next();
										if ("colName".equals(key)) {
											colName = obj.getString(key);
										} else if ("isRequired".equals(key)) {
											String compulsory =  obj.getString(key);
											if (compulsory != null && compulsory.equals("Y")) {
												isRequired = "Y";
											}
										} 
									}
									if ("Y".equals(isRequired)) {
										SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String currect = df.format(new Date());
										subJson.put(colName,	currect);
									}
									} catch (Exception e) {
										e.printStackTrace();
									// A bad entry sets result to "" and stops this column group;
									// the final step below then keeps "" instead of building the
									// array.
									result = "";
									break;
									}			
								}
								if (subJson != null && subJson.length() > 0) {
									arr.put(subJson);
								}
						} else if ("fileAffix".equals(colTag)) {
							// attachments are not part of the extended result
						} else if ("gps".equals(colTag)) {
							subJson = new JSONObject();
							QPIApplication instance=QPIApplication.getInstance();
							// Becomes true if any gps entry is required; one combined
							// "longitude,latitude" value is then added, however many entries there
							// are.
							boolean flag = false;
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject obj = jsonArr.getJSONObject(i);
										Iterator it2 = obj.keys();
										while (it2.hasNext()) {
											String key = (String) it2.next();
											if ("isRequired".equals(key)) {
												String isRequire = obj.getString(key);
												if (!AppUtils.isEmpty(isRequire) && "Y".equals(isRequire)) {
													flag = true;
												}
											}
										}
									}
									if(flag){
										subJson.put("gps", instance.getLongitude()+","+instance.getLatitude());
										arr.put(subJson);
									}
								
						} else if ("select".equals(colTag)) {
							subJson = new JSONObject();
								for (int i = 0; i < jsonArr.length(); i++) {
									try {
									JSONObject obj = jsonArr.getJSONObject(i);
									String colName = "";
									String defaultValue = "";
									String colContent1 = "";
									Iterator it2 = obj.keys();
									while (it2.hasNext()) {
										String key = (String) it2.next();
										if ("colName".equals(key)) {
											colName = obj.getString(key);
										} else if ("colContent".equals(key)) {
											colContent1 = obj.getString(key);
										}else if ("defaultValue".equals(key)) {
											defaultValue = obj.getString(key);
										}
									}
									// The default value wins; without one, the first option of the
									// "|"-separated list is used, so "Normal|Faulty" gives
									// "Normal". Either value flags the task when it equals the
									// equip_execpt string.
									if(AppUtils.isEmpty(defaultValue)){
										if (!AppUtils.isEmpty(colContent1)) {
											 String[] arrays = colContent1.split("\\|");
											 if(arrays[0].equals(getResources().getString(R.string.equip_execpt))){
												isExcept = true;
											}
											 subJson.put(colName, arrays[0]);
										}
									}else {
										 if(defaultValue.equals(getResources().getString(R.string.equip_execpt))){
										isExcept = true;
									}
									subJson.put(colName,defaultValue);
									}
									} catch (Exception  e) {
										e.printStackTrace();
									result = "";
									break;
									}			
								}
								if (subJson != null && subJson.length() > 0) {
									arr.put(subJson);
								}
						} else if ("bool".equals(colTag)) {
							subJson = new JSONObject();
								for (int i = 0; i < jsonArr.length(); i++) {
									try {
									JSONObject obj = jsonArr.getJSONObject(i);
									String colName = "";
									String defaultValue = "";
									Iterator it2 = obj.keys();
									while (it2.hasNext()) {
										String key = (String) it2.next();
										if ("colName".equals(key)) {
											colName = obj.getString(key);
										} else if ("defaultValue".equals(key)) {
											defaultValue = obj.getString(key);
										}
									}
									// A bool column flags the task when its value equals the
									// equip_no string or "0"; an empty value is left out.
									if (!AppUtils.isEmpty(defaultValue)) {
										if(defaultValue.equals(getResources().getString(R.string.equip_no)) || "0".equals(defaultValue)){
											isExcept = true;
										}
										subJson.put(colName, defaultValue);
									} 
									} catch (Exception e) {
										e.printStackTrace();
									result = "";
									break;
									}			
								}
								if (subJson != null && subJson.length() > 0) {
									arr.put(subJson);
								}
						} 
					}
				}	
				// Only entered while result is still null; an earlier entry failure has left "" in
				// place, which the caller counts as a failed task.
				if(result==null){
					if(arr != null && arr.length() > 0){
						result = arr.toString();
					}else {
						result="noDeviceInfor";
					}
				}
			}
		} catch (Exception e) {
			// Any other exception, such as a column group that is not an array, yields null.
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Turns one text or num column group into a single object mapping colName to value. Returns
	 * null when a required column has no value or any entry fails, for example a limit that Float
	 * cannot parse; out-of-range values are still stored but set isExcept.
	 */
	private JSONObject buildFieldJson(JSONArray jsonArr, String type) {
		JSONObject json = null;
		JSONObject subJson = new JSONObject();
		try {
			for (int i = 0; i < jsonArr.length(); i++) {
				String colName = "";
				String defaultValue = "";
				String isRequired = "N";
				String upperLimit = null;
				String floorLimit = null;
				JSONObject obj = jsonArr.getJSONObject(i);
				Iterator it2 = obj.keys();
				while (it2.hasNext()) {
					String key = (String) it2.next();
					if ("colName".equals(key)) {
						colName = obj.getString(key);
					} else if ("isRequired".equals(key)) {
						isRequired = obj.getString(key);
					} else if ("defaultValue".equals(key)) {
						defaultValue = obj.getString(key);
					} else if ("upperLimit".equals(key)) {
						upperLimit = obj.getString(key);
					} else if ("floorLimit".equals(key)) {
						floorLimit = obj.getString(key);
					}
				}
				// A required column must have a value. With floorLimit "10" and upperLimit "20",
				// the value "25" parses to 25.0, which is above 20.0, so isExcept is set and "25"
				// is still stored.
				if ("Y".equals(isRequired)) {
					if(AppUtils.isEmpty(defaultValue)){
						return null;
					}
					if(!AppUtils.isEmpty(floorLimit)&&!AppUtils.isEmpty(upperLimit)){
						float f=-1;
						float upFloat=-1;
						float lowFloat=-1;
						// Digit-only strings get ".0" appended before parsing, so "15" becomes
						// "15.0"; others such as "12.5" or "-3" are parsed as they stand.
						if (isNumeric(defaultValue)) {
							f = Float.valueOf(defaultValue + ".0");
						}else {
							f=Float.valueOf(defaultValue);
						}
						if(isNumeric(floorLimit)){
							lowFloat = Float.valueOf(floorLimit + ".0").floatValue();  
						}else {
							lowFloat=Float.valueOf(floorLimit).floatValue();
						}
						if(isNumeric(upperLimit)){
							upFloat = Float.valueOf(upperLimit + ".0").floatValue();  
						}else {
							upFloat=Float.valueOf(upperLimit).floatValue();
						}
						if (f < lowFloat || f > upFloat) {
							isExcept = true;
						}
					}
					subJson.put(colName,defaultValue);
				} else if(!AppUtils.isEmpty(colName)){
					
					if(AppUtils.isEmpty(defaultValue)){
						subJson.put(colName, "");
					}else {
						if(!AppUtils.isEmpty(floorLimit)&&!AppUtils.isEmpty(upperLimit)){
							float f=-1;
							float upFloat=-1;
							float lowFloat=-1;
							if (isNumeric(defaultValue)) {
								f = Float.valueOf(defaultValue + ".0");
							}else {
								f=Float.valueOf(defaultValue);
							}
							if(isNumeric(floorLimit)){
								lowFloat = Float.valueOf(floorLimit + ".0").floatValue();  
							}else {
								lowFloat=Float.valueOf(floorLimit).floatValue();
							}
							if(isNumeric(upperLimit)){
								upFloat = Float.valueOf(upperLimit + ".0").floatValue();  
							}else {
								upFloat=Float.valueOf(upperLimit).floatValue();
							}
							if (f < lowFloat || f > upFloat) {
								isExcept = true;
							}
						}
						subJson.put(colName,defaultValue);
					}
										
				}
			}
			json = subJson;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	/**
	 * True only for a non-blank string made entirely of ASCII digits: "12" passes, while "12.5",
	 * "-3" and " " do not.
	 */
	private boolean isNumeric(String str) {
		if (str == null || "".equals(str.trim())) {
			return false;
		}
		Pattern pattern = Pattern.compile("^[0-9]*$");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}
	
	/**
	 * Writes one record for the task, then updates that task's finalOperateTime, nextTime and,
	 * when a result is given, finalExtendResult. The patrol status comes from isExcept, which is
	 * then reset, so buildExtendedResult must run for this same task just before.
	 */
	private void insertPatrolRecord(PatrolTask task, String extendedResult) {
		// insert the patrol record
		String equipmentRouteId = AppUtils.generateUuid();
		String equipmentRouteTaskId = task.getTaskId();
		ContentValues recordValues = new ContentValues();
		recordValues.put("taskId", equipmentRouteTaskId);
		recordValues.put("userId", task.getUserId());
		recordValues.put("userName", QPIApplication.getPreference("userName", ""));
		recordValues.put("recordId", equipmentRouteId);
		Date currend = new Date();
		String nowDate = sdf.format(currend);
		recordValues.put("submitTime", nowDate);
		// Status "2" when an exception was flagged, "1" otherwise.
		if(isExcept){
			recordValues.put("patrolStatus", "2");
			isExcept = false;
		}else {
			recordValues.put("patrolStatus", "1");
		}
		if (!AppUtils.isEmpty(extendedResult)) {
			recordValues.put("extendedResult", extendedResult);
		}
		recordValues.put("isSyncStatus", "0");
		recordValues.put("submitStyle", "1");
		getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, recordValues);
		// update the task's last operation and next time
		ContentValues values = new ContentValues();
		values.put("finalOperateTime", nowDate);
		String cycle = task.getIntervalType();
		String date = EquipmentFormRecordActivity.computeNextTime(nowDate, cycle, task.getIntervalNum());
		// For interval type "2", if the computed next time falls after today's end time, it is
		// recomputed from today's start time with cycle "1" and count "1"; a parse failure keeps
		// the first computed value.
		if ("2".equals(cycle)) {
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
			String endtime = df1.format(currend) + " " + task.getEndTime();
			String startTime = task.getStartTime();
			Date nowtimeDate = null;
			Date endDate = null;
			try {
				nowtimeDate = sdf.parse(date);
				endDate = sdf.parse(endtime);
				if (nowtimeDate.getTime() > endDate.getTime()) {
					String occurDate = EquipmentFormRecordActivity.computeNextTime(df1.format(currend) + " " + startTime, "1", "1");
					values.put("nextTime", occurDate);
				} else {
					values.put("nextTime", date);
				}
			} catch (ParseException e) {
				values.put("nextTime", date);
			}
		} else {
			values.put("nextTime", date);
		}
		if (!AppUtils.isEmpty(extendedResult)) {
			values.put("finalExtendResult", extendedResult);
		}
		// Only the current user's row for this task is updated, and rows whose cycle is '0' are
		// excluded.
		String where = "userId =?  AND taskId =? AND cycle <>'0'";
		String[] whereArgs = new String[] { QPIApplication.getPreference("userId", ""), equipmentRouteTaskId };
		getContentResolver().update(QPIPhoneProvider.EQUIPMENT_TASK_URI, values, where, whereArgs);
	}

	/**
	 * Required by MessageRunnable.MessageListener2; the body is empty, so messages have no effect
	 * here.
	 */
	@Override
	public void onMessage(int code, String message, Object extra) {
		
	}
}
