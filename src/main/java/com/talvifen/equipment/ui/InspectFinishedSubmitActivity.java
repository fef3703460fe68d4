/*
 * Collects a free-text detail, photo attachments and optional helper staff for an inspection task,
 * then records the result in local content-provider tables on submit. Intent extras supply the
 * task, the road id and any starting files. Both loadAttachments and AttachmentLoadTask append
 * each new file to two lists: its path goes into mAttachments, which submit stores, and a
 * MediaAttachment goes into mAttachmentsDataHolder, which the grid shows just before the trailing
 * add tile. Tapping the add tile opens QPIMediaActivity, and its result comes back through
 * onActivityResult into AttachmentLoadTask. Staff picked in CurrentManActivity come back as JSON
 * that sets the task's helper info. Submit inserts a road record and attachment rows, updates the
 * task row, then closes every activity registered with SysApplication.
 */
package com.talvifen.equipment.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.maintain.ui.CurrentManActivity;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.ImageUtil;
import com.selnedor.ui.PNBaseActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class InspectFinishedSubmitActivity extends PNBaseActivity implements OnClickListener{
	private TextView submit = null, tvtitle = null;
	private EditText detail = null;
	/**
	 * Placeholder grid item marked with pathType 289; it stays last in the list because every
	 * insert goes at index size-1.
	 */
	private MediaAttachment btnAddAttachmentHolder;
	private ProgressDialog mProgressDialog;
	private static final int REQUEST_STAFF = 1;
	private static final int REQUEST_QPI_ATTACHMENT = 0x920;
	/**
	 * Key of the road record inserted on submit; comes from the "roadid" extra or, when that is
	 * empty, a fresh UUID.
	 */
	private String roadId;
	private boolean isFromSafe;
	/**
	 * Must be present in the intent: submit and the staff picker both call methods on it without a
	 * null check.
	 */
	private InspectTask mTask;
	private TextView mTvpeople;
	/**
	 * Rebuilt from the staff picker's JSON result and handed back to the picker as "selectedList"
	 * on the next open.
	 */
	private ArrayList<UserInfo2> mAddPeopleList = new ArrayList<UserInfo2>();
	private ArrayList<String> mPhotos;
	/**
	 * File paths that submit turns into attachment rows; entries without a usable media type are
	 * skipped there.
	 */
	private ArrayList<String> mAttachments;
	private LayoutInflater mInflater;
	private GridView gvRecordAttachment;
	private ArrayList<MediaAttachment> mAttachmentsDataHolder;
	private AttachmentFileAdapter mAttachmentAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inspect_finished_submit_layout);
		SysApplication.getInstance().addActivity(this);
		
		Intent intent = getIntent();
		mPhotos = intent.getStringArrayListExtra("PHOTOS_KEY");
		roadId = intent.getStringExtra("roadid");
		if (AppUtils.isEmpty(roadId)) {
			roadId = AppUtils.generateUuid();
		}
		isFromSafe = intent.getBooleanExtra("isFromSafe", false);
		mTask = (InspectTask) intent.getSerializableExtra("formEntity");
		
		// Must run before loadAttachments, which inserts relative to the add tile and notifies the
		// adapter that showLoading creates.
		showLoading();
		loadAttachments(intent);
	}
	
	/**
	 * Despite the name, shows no loading indicator: it binds the views, sets up an empty path list
	 * and puts the add tile into the grid.
	 */
	private void showLoading() {
		tvtitle = (TextView) findViewById(R.id.tvTitle);
		if (tvtitle != null) {
			tvtitle.setText(R.string.finish_submit);
		}
		
		mAttachments = new ArrayList<String>();
		detail = (EditText) findViewById(R.id.record_detail_value);
		submit = (TextView) findViewById(R.id.finishsubmit);
		submit.setOnClickListener(this);
		
		mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		btnAddAttachmentHolder = new MediaAttachment();
		btnAddAttachmentHolder.type = 288;
		btnAddAttachmentHolder.pathType = 289;
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);

		mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder, this);
		gvRecordAttachment = (GridView) findViewById(R.id.iv_attachment_gridview);
		gvRecordAttachment.setAdapter(mAttachmentAdapter);
		gvRecordAttachment.setOnItemClickListener(gvListener);
		gvRecordAttachment.setVisibility(View.VISIBLE);
		
		mTvpeople = (TextView) findViewById(R.id.inspect_assist_people_value);
		mTvpeople.setOnClickListener(this);
		// The helper-staff row is shown only when the task did not come from the isFromSafe path.
		if (!isFromSafe) {
			findViewById(R.id.ll_assist).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_assist).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The click position indexes straight into mAttachmentsDataHolder, so the grid order and the
	 * list order must stay the same.
	 */
	private AdapterView.OnItemClickListener gvListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaAttachment mediaAttachment = mAttachmentsDataHolder.get(position);
			if (mediaAttachment != null) {
				// The add tile offers a single choice, so the choice index is 0 and
				// QPIMediaActivity opens with video and voice hidden; its result arrives under
				// REQUEST_QPI_ATTACHMENT.
				if (mediaAttachment.pathType == 289) {
					String[] contents = {"拍照"};
					AlertDialog.Builder dialog = new AlertDialog.Builder(InspectFinishedSubmitActivity.this);
					dialog.setSingleChoiceItems(contents, -1, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = null;
							switch (which) {
							case 0:
							/** 拍照 */
								intent = new Intent(InspectFinishedSubmitActivity.this, QPIMediaActivity.class);
								intent.putExtra("hideVideo", true);
								intent.putExtra("hideVoice", true);
								startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);
								break;
							case 1:
								intent = new Intent(Intent.ACTION_GET_CONTENT, null);
								intent.setType("image/*");
								startActivityForResult(intent, 281);
								break;
							default:
								break;
							}
						}
					}).show();
				} else if (mediaAttachment.pathType != 277) {
					mProgressDialog = AppUtils.showProgressDialogById(InspectFinishedSubmitActivity.this, -1,
							R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					File mediaFile = mediaAttachment.mediaFile;
					if (mediaFile != null) {
						AppUtils.decryptAndOpenFile(mediaFile.getPath(), InspectFinishedSubmitActivity.this, mProgressDialog);
					}
				} else if (mediaAttachment.pathType == 277) {
					mProgressDialog = AppUtils.showProgressDialogById(InspectFinishedSubmitActivity.this, -1, 
							R.string.download_in_progress, true, false, mProgressDialog);
					DownloadListener listener = new DownloadListener() {
						
						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
						}
					};
					DownloadTask task = new DownloadTask(InspectFinishedSubmitActivity.this);
					task.setListener(listener);
					task.execute(new String[]{mediaAttachment.fileId});
				}
			}
		}
	};
	
	
	/**
	 * Handles clicks on views tagged with a MediaAttachment, choosing between opening a local file
	 * and downloading by fileId, the same split gvListener uses.
	 */
	private OnClickListener listener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MediaAttachment mediaAttachment = (MediaAttachment) v.getTag();
			if (mediaAttachment != null) {
				if (mediaAttachment.pathType != 277) {
					mProgressDialog = AppUtils.showProgressDialogById(InspectFinishedSubmitActivity.this, -1,
							R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					AppUtils.decryptAndOpenFile(mediaAttachment.mediaFile.getPath(), InspectFinishedSubmitActivity.this, mProgressDialog);
				} else if (mediaAttachment.pathType == 277) {
					mProgressDialog = AppUtils.showProgressDialogById(InspectFinishedSubmitActivity.this, -1, 
							R.string.download_in_progress, true, false, mProgressDialog);
					DownloadListener listener = new DownloadListener() {
						
						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
						}
					};
					DownloadTask task = new DownloadTask(InspectFinishedSubmitActivity.this);
					task.setListener(listener);
					task.execute(new String[]{mediaAttachment.fileId});
				}
			}
		}
	};
	
	/**
	 * Reads the "fileType" extra (0 when absent): 274 locks each path in the "PHOTOS_KEY" list,
	 * 275 locks captured media, 277 locks recorded media, and any other value adds nothing.
	 */
	private void loadAttachments(Intent intent) {
		List<File> list = new ArrayList<File>();
		int fileType = 0;
		if(intent != null ){
			fileType = intent.getIntExtra("fileType",0);
		}
		switch (fileType) {
		case 274:
			ArrayList<String>fileList = intent.getStringArrayListExtra("PHOTOS_KEY");
			if(fileList != null && fileList.size() >0){
				for(String path:fileList){
					File file = AppUtils.lockMediaFile(path);
					list.add(file);
				}
			}
			break;
		case 275:
			File file = AppUtils.lockCapturedMedia(intent);
			list.add(file);
			break;
		case 277:
			file = AppUtils.lockRecordedMedia(intent);
			list.add(file);
			break;
		}

		// Only non-null files with a path become stored paths.
		if(list != null && list.size() >0){
			if (mAttachments == null) {
				mAttachments = new ArrayList<String>();
			}
			for (File file2 : list) {
				if(file2 != null && file2.getPath() != null)
					mAttachments.add(file2.getPath());
			}
		}
		if(list != null && list.size() >0){
			for(File file0:list){
				MediaAttachment mediaAttachment = new MediaAttachment();
				// Maps the incoming fileType to the item's type code: 274 gives 272, 275 gives
				// 273, 277 gives 274.
				switch(fileType){
				case 274:
					mediaAttachment.type = 272;
					break;
				case 275:
					mediaAttachment.type = 273;
					break;
				case 277:
					mediaAttachment.type = 274;
					break;
				}
				mediaAttachment.mediaFile = file0;
				
				if (mAttachmentsDataHolder == null) {
					mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
				}
				// Inserts before the add tile. With [add], size 1 gives index 0, so the list
				// becomes [a, add]; the next file goes in at index 1, giving [a, b, add]. An empty
				// list takes index 0.
				mAttachmentsDataHolder.add(mAttachmentsDataHolder.size()==0?0:(mAttachmentsDataHolder.size() - 1)
						, mediaAttachment);
			}
		}
		mAttachmentAdapter.notifyDataSetChanged();
	}

	/**
	 * Back handler; closes only this activity, unlike submit.
	 */
	public void onBtnBackClicked(View v){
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
			// At least one attachment is required unless the task came from the isFromSafe path.
			if (!isFromSafe && (mAttachments == null || mAttachments.size() <= 0)) {
				Toast.makeText(this, "请添加附件", Toast.LENGTH_SHORT).show();
			} else {
				Date date = new Date();
				// One timestamp serves as sub_time of the road record, handleTime of the task row
				// and the base of nextTime.
				String handleTime = sdf.format(date);
				String userId = QPIApplication.getPreference("userId", "");
				String taskId = mTask.getTaskId();
				String taskType = mTask.getTaskType();
				
				ContentValues values = new ContentValues();
				values.put("roadId", roadId);
				values.put("userId", userId);
				values.put("taskId", taskId);
				values.put("taskType", taskType);
				values.put("inspectDetail", detail.getText().toString());
				// helpUserInfo is written only after the staff picker has set it on the task.
				if (!AppUtils.isEmpty(mTask.getHelpUserInfo())) {
					values.put("helpUserInfo", mTask.getHelpUserInfo());
				}
				values.put("taskState", "1");
				values.put("isSyncStatus", "0");
				values.put("sub_time", handleTime);
				getContentResolver().insert(QPIPhoneProvider.INSPECT_ROAD_URI, values);
				// Scan records are saved only outside the isFromSafe path: category 1 saves with
				// code 4, category 2 with code 9, and other categories save nothing.
				if (!isFromSafe) {
					if (1 == mTask.getTaskCategory()) {
						CheckPointScanManager.getInstance().saveScanRecord(mTask.getProjectId(), 4, taskId, mTask.getRuleName());
					} else if (2 == mTask.getTaskCategory()) {
						CheckPointScanManager.getInstance().saveScanRecord(mTask.getProjectId(), 9, taskId, mTask.getRuleName());
					}
				}
				
				// Each path whose media type is not 0 gets its own row with a fresh UUID as
				// fileId, status "3" and size "0"; doModified is "1" when the path contains
				// "self_modified_".
				if (mAttachments != null && mAttachments.size() > 0) {
					for (int i = 0; i < mAttachments.size(); i++) {
						String fullPath = mAttachments.get(i);
						int mediaType = AppUtils.getMediaType(fullPath);
						if(mediaType == 0){
							continue;
						}
						values = new ContentValues();
						values.put("serverTaskDetailId", mTask.getTaskId());
						values.put("attachmentType", "INSPECTSOUTE_ATTACHMENT");
						values.put("userAccount", QPIApplication.getPreference("userAccount", null));
						values.put("localPath", fullPath);
						values.put("status", "3");
						values.put("type", String.valueOf(mediaType));
						values.put("fileId", AppUtils.generateUuid());
						values.put("size", "0");
						values.put("unloadFlag", "0");
						values.put("doModified", fullPath.contains("self_modified_") ? "1" : "0");
						getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
					}
				}
				// 更新任务状态及下次执行时间
				values = new ContentValues();
				values.put("handleTime", handleTime);
				// Task type "2" goes back to state "0" with a new nextTime; any other type is
				// marked state "1" and left unsynced.
				if ("2".equals(mTask.getTaskType())) {
					/** 循环任务 */
					values.put("taskState", "0");
					values.put("nextTime", calculateNextTime(handleTime, mTask.getIntervalType(), mTask.getIntervalNum()));
				} else {
					values.put("isSyncStatus", "0");
					values.put("taskState", "1");
				}
				// userId and taskId are bound as selection arguments; rows whose cycle is '0' are
				// excluded, so those task rows keep their old state.
				String where = "userId =?" + "  AND " + "taskId =?"
						+ " AND " + "cycle" + "<>'" + "0" + "'";
					getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, where, new String[]{userId, taskId});
				Toast.makeText(this, getResources().getString(R.string.submit_successfully), Toast.LENGTH_SHORT).show();
				// This activity registered itself in onCreate, so it is closed along with the
				// rest.
				SysApplication.getInstance().finishAllActivities();
			}
		} else if (mTvpeople == v) {
			// Opens the staff picker for this task's project; the result returns under
			// REQUEST_STAFF.
			Intent intent = new Intent(this, CurrentManActivity.class);
			intent.putExtra("projectId", mTask.getProjectId());
			intent.putExtra("repairOrderId", mTask.getTaskId());
			intent.putExtra("selectedList", mAddPeopleList);
			this.startActivityForResult(intent, REQUEST_STAFF);
		}
	}
	
	/**
	 * Same pattern that calculateNextTime parses, so handleTime round-trips through it.
	 */
	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Adds one interval to the given time. An empty intervalNum counts as 1 and fractions are
	 * allowed; a non-numeric value throws NumberFormatException out to the caller. An unparseable
	 * time returns "". Example: unit "2" with "1.5" gives 1.5 × 3,600,000 = 5,400,000 ms, 90
	 * minutes later.
	 */
	private String calculateNextTime(String currentTime, String intervalUnit, String intervalNum) {
		String result = "";
        Date date = AppUtils.parseDate(currentTime, "yyyy-MM-dd HH:mm:ss");
        if (date == null) {
            return result;
        }
        long timeMillis = date.getTime();
        long intervalMillis = 0L;
        double interval = Double.parseDouble(AppUtils.isEmpty(intervalNum) ? "1" : intervalNum);
        // Units: "1" days, "2" hours, "3" months taken as 30 days, "4" weeks, "5" minutes; any
        // other unit leaves the interval at 0, so the next time equals the current one.
        if ("1".equals(intervalUnit)) {
            /* 天 */
            intervalMillis = (long) (interval * 24 * 60 * 60 * 1000);
        } else if ("2".equals(intervalUnit)) {
            /* 小时 */
            intervalMillis = (long) (interval * 60 * 60 * 1000);
        } else if ("3".equals(intervalUnit)) {
            /* 月 */
            intervalMillis = (long) (interval * 30 * 24 * 60 * 60 * 1000);
        } else if ("4".equals(intervalUnit)) {
            /* 周 */
            intervalMillis = (long) (interval * 7 * 24 * 60 * 60 * 1000);
        } else if ("5".equals(intervalUnit)) {
            /* 分钟 */
            intervalMillis = (long) (interval * 60 * 1000);
        }
        // Formatted back in the same pattern it was parsed with.
        result = AppUtils.formatMillis(timeMillis + intervalMillis, "yyyy-MM-dd HH:mm:ss");
        return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			if (REQUEST_QPI_ATTACHMENT == requestCode) {
				mProgressDialog = AppUtils.showProgressDialogById(InspectFinishedSubmitActivity.this, -1,
						R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				// The result intent's "fileType" extra replaces the request code inside the task,
				// so the file kind decides how it is loaded.
				new AttachmentLoadTask(requestCode, data).execute();
			} else if (requestCode == 281) {
				Uri uri = data.getData();
				new AsyncTask<String, Void, String>() {
					
					@Override
					protected String doInBackground(String... params) {
						String result = null;

						String path = AppUtils.getPathFromUri(InspectFinishedSubmitActivity.this, uri);
						if (AppUtils.isEmpty(path)) {
							return result;
						}

						result = ImageUtil.saveWatermarkedPhoto(InspectFinishedSubmitActivity.this, path, "", "");
						return result;
					}

					@Override
                    protected void onPostExecute(String result) {
                        onImageProcessed(result);
                    }

                    protected void onPreExecute() {
                        mProgressDialog = AppUtils.showProgressDialogById(InspectFinishedSubmitActivity.this,
                                R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false,
                                mProgressDialog);
                    }

                    // Wraps the saved copy in an intent with fileType 274. Although the task gets
                    // request code 281, doInBackground replaces it with 274 and loads the copy
                    // like a photo. A null result only closes the dialog.
                    protected void onImageProcessed(String result) {
                        if (!AppUtils.isEmpty(result)) {
                            ArrayList<String> fileList = new ArrayList<String>();
                            fileList.add(result);
                            Intent fileIntent = new Intent();
                            fileIntent.putExtra("fileType", 274);
                            fileIntent.putExtra("PHOTOS_KEY", fileList);
                            new AttachmentLoadTask(requestCode, fileIntent).execute();
                        } else {
                            mProgressDialog.dismiss();
                        }
                    }
				}.execute();
			} else if (REQUEST_STAFF == requestCode) {
				// Expects a JSON array string. It is stored on the task even when empty; the
				// picker list is rebuilt only when the string is non-empty.
				String staff = (String) data.getSerializableExtra("peopleOrderList");
				mTask.setHelpUserInfo(staff);
				try {
					if (!AppUtils.isEmpty(staff)) {
						mAddPeopleList.clear();
						JSONArray rootArray = new JSONArray(staff);
						String strPeoples = "";
						for (int i = 0; i < rootArray.length(); i++) {
							UserInfo2 userInfo = new UserInfo2();
							// Example: a type "0" entry named A followed by a type "1" entry shows
							// "A," and adds one user; each shown name keeps a trailing comma.
							String type = rootArray.getJSONObject(i).optString("type");// 跳过类型为1的条目
							if ("1".equals(type)) {
								continue;
							} else {
								userInfo.setUserId(rootArray.getJSONObject(i).optString("userId"));
								userInfo.setUserName(rootArray.getJSONObject(i).optString("userName"));
								// The rate string is converted with yuanToFen before it is stored
								// as the user's percent.
								userInfo.setPercent(AppUtils.yuanToFen(rootArray.getJSONObject(i).optString("rate")));
								strPeoples += rootArray.getJSONObject(i).optString("userName") + ",";
								mAddPeopleList.add(userInfo);
							}
						}
						mTvpeople.setText(strPeoples);
					}
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Locks the returned files on a worker thread, then builds grid items on the UI thread.
	 * Progress shows in onPreExecute and closes in onPostExecute.
	 */
	private class AttachmentLoadTask extends AsyncTask<Void, Void, Void>{
        private int requestCode = -1;
        private Intent data = null;
        private ArrayList<File> mediaFiles = null;
        private LayoutInflater inflater = null;

        public AttachmentLoadTask(int requestCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
            this.inflater = InspectFinishedSubmitActivity.this.getLayoutInflater();
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(InspectFinishedSubmitActivity.this, R.string.please_wait_for_a_sec,
                    R.string.please_wait_for_a_sec, false, false, mProgressDialog);
        }

        @Override
        protected Void doInBackground(Void... params) {
        	mediaFiles = new ArrayList<File>();
            if(data != null ){
                // From here on, requestCode holds the file kind (0 when absent), which both this
                // switch and onPostExecute use.
                requestCode = data.getIntExtra("fileType",0);
            }
            switch (requestCode) {
            case 274:
                
                ArrayList<String>fileList = data.getStringArrayListExtra("PHOTOS_KEY");
                if(fileList != null && fileList.size() >0){
                    for(String path:fileList){
                        File file = AppUtils.lockMediaFile(path);
                        mediaFiles.add(file);
                    }
                }
                break;
            case 275:
                File file = AppUtils.lockCapturedMedia(data);
                mediaFiles.add(file);
                break;
            case 277:
                file = AppUtils.lockRecordedMedia(data);
                mediaFiles.add(file);
                break;
            }

            // Paths are appended here, on the worker thread, so they are in mAttachments before
            // onPostExecute updates the grid.
            if(mediaFiles != null && mediaFiles.size() >0){
                if (mAttachments == null) {
                    mAttachments = new ArrayList<String>();
                }
                for (File fileItem : mediaFiles) {
                    if (fileItem != null) {
                        mAttachments.add(fileItem.getPath());
                    }
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog closes before the grid is rebuilt, including when no files were loaded.
            AppUtils.dismissDialog(mProgressDialog);
            if (inflater == null) {
                inflater = (LayoutInflater) InspectFinishedSubmitActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            if(mediaFiles != null && mediaFiles.size() >0){
                for(File fileItem : mediaFiles){
                    // Null files are skipped, so failed locks never become grid items.
                    if (fileItem == null) {
                        continue;
                    }
                    MediaAttachment mediaAttachment = new MediaAttachment();
                    switch(requestCode){
                    case 274:
                        if (fileItem.getPath().contains("self_modified_")) {
                            inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
                        } else {
                            inflater.inflate(R.layout.image_attach_button, null);
                        }

                        mediaAttachment.type = 272;
                        break;
                    case 275:
                        inflater.inflate(R.layout.video_attach_button, null);

                        mediaAttachment.type = 273;
                        break;
                    case 277:
                        inflater.inflate(R.layout.audio_attach_button, null);

                        mediaAttachment.type = 274;
                        break;
                    }
                    mediaAttachment.mediaFile = fileItem;
                    
                    if (mAttachmentsDataHolder == null) {
                        mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
                    }
                    // Inserts before the add tile, with the same index rule as loadAttachments.
                    mAttachmentsDataHolder.add(mAttachmentsDataHolder.size()==0?0:(mAttachmentsDataHolder.size() - 1)
                            , mediaAttachment);
                }

            }
            mAttachmentAdapter.notifyDataSetChanged();
            // Drops references once the grid is updated; the task instance is not meant to be run
            // again.
            mediaFiles = null;
            data = null;
            inflater = null;
            
        }
        
    }
}
