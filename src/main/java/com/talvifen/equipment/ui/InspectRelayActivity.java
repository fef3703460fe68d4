/*
 * Lets the user hand an inspection task on to another person by choosing a follow-up person,
 * optional helpers, a remark and photo attachments. When not online, submitting writes a relay
 * record, reassigns the local task row, stores one attachment row per usable file, and starts an
 * upload thread if a network is connected. When online, DistributeTask posts the reassignment to
 * the server instead, and the local task row is rewritten only when the server reports success and
 * the chosen person is the current user. Picked files go from onActivityResult through
 * AttachmentTask, which fills both the path list used on save and the list shown in the grid.
 * Helper names and ids are kept in two parallel lists that StaffAdapter displays and edits
 * together.
 */
package com.talvifen.equipment.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.talvifen.util.ImageUtil;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.OperationResult;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.selnedor.util.NoticeLogger;
import com.selnedor.ui.PNBaseActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InspectRelayActivity extends PNBaseActivity implements View.OnClickListener{

	private TextView mTvTitle;
	private Button mBtnTextRight;
	/**
	 * Read from the "task" extra; submitting and both person pickers take its task id and project
	 * id from here.
	 */
	private InspectTask mTask;
	private EditText mEtDesc;
	private TextView mTvfollow;
	private LinearLayout attachFile;
	private LinearLayout followMenLayout;
	/**
	 * Starts as the current user in showLoading and is replaced by the follow-person picker
	 * result; it is sent as the new handler on submit.
	 */
	private String mFollowId;
	private String mFollowName;
	
	private static final int REQUEST_QPI_ATTACHMENT = 2336;
	/**
	 * Entry with pathType 289 that gvListener treats as the add button; new attachments are
	 * inserted before it, so it stays last in mAttachmentsDataHolder.
	 */
	private MediaAttachment btnAddAttachmentHolder;
	private ArrayList<MediaAttachment> mAttachmentsDataHolder;
	/**
	 * Created lazily by AttachmentTask; saveRelayRecord turns each path into a row under
	 * TASK_ATTACHMENTS_URI.
	 */
	private ArrayList<String> mAttachments;//多媒体附件文件路径
	private AttachmentFileAdapter mAttachmentAdapter;
	private GridView gvRecordAttachment;
	
	//协助人员
	private final int REQUEST_STAFF = 2; //请求选择协助人员
	/**
	 * Parallel to mUserIds: index i in both lists describes the same helper, so they are always
	 * replaced or removed together.
	 */
	private ArrayList<String> mUserNames;
	private ArrayList<String> mUserIds;
	private View mHelpUserLayout;
	private View mStaffAddView;
	private ListView mStaffListView;
	private StaffAdapter mStaffAdapter;
	private ProgressDialog mProgressDialog;
	private String mUserId;
	/**
	 * Chooses between the server call in DistributeTask and the local save in saveRelayRecord, and
	 * also selects which person picker opens.
	 */
	private boolean mIsOnline=false;//是否在线派单
	private String fromName=null;
	
	private static final int REQUEST_SELECT_FOLLOW_PERSON = 8215;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.inspect_relay_layout);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Stays null if the extra is missing; only saveTaskRecord checks for that.
			mTask = (InspectTask) intent.getSerializableExtra("task");
			mIsOnline=intent.getBooleanExtra("mIsOnline", false);
			fromName=intent.getStringExtra("name");
		}
		
		// Binds views and seeds the initial state; it must run after setContentView because it
		// looks views up by id.
		showLoading();
	}
	
	private void showLoading(){
		mUserId = QPIApplication.getPreference("userId", "");
	
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(R.string.relay);
		((Button)findViewById(R.id.btnRight)).setVisibility(View.GONE);
		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setOnClickListener(this);
		
		mEtDesc = (EditText) findViewById(R.id.relay_detail);
		
		mTvfollow = (TextView) findViewById(R.id.follow_person);
		// The follow person defaults to the logged-in user, so a submit can go ahead without
		// opening the picker.
		mFollowId = QPIApplication.getPreference("userId", "");//接单人Id
		mFollowName = QPIApplication.getPreference("userName", "");//接单人姓名
		mTvfollow.setText(mFollowName);
		
		attachFile = (LinearLayout) findViewById(R.id.attachment_layout);
		followMenLayout = (LinearLayout) findViewById(R.id.follow_person_layout);
		followMenLayout.setOnClickListener(this);
		
		//协助人员
		mHelpUserLayout = findViewById(R.id.view_staff);
		//默认协助人员列表不展示
		mHelpUserLayout.setVisibility(View.GONE);
		
		//多媒体附件
		mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		btnAddAttachmentHolder = new MediaAttachment();
		// pathType 289 is the value gvListener checks before opening the add dialog.
		btnAddAttachmentHolder.type = 288;
		btnAddAttachmentHolder.pathType = 289;
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);
	
		mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder, this);
		gvRecordAttachment = (GridView) findViewById(R.id.iv_attachment_gridview);
		// In online mode the grid is hidden, so no attachments can be added, and DistributeTask
		// sends none.
		if(mIsOnline){
			gvRecordAttachment.setVisibility(View.GONE);//在线派单隐藏附件
		}else{
			gvRecordAttachment.setVisibility(View.VISIBLE);
		}
		gvRecordAttachment.setAdapter(mAttachmentAdapter);
		//点击附件
		gvRecordAttachment.setOnItemClickListener(gvListener);
		
		//协助人员列表
		mUserNames = new ArrayList<String>();
		mUserIds = new ArrayList<String>();
		mStaffAddView = findViewById(R.id.view_staff_add);
		mStaffAddView.setOnClickListener(this);
		mStaffListView = (ListView) findViewById(R.id.list_staff);
		mStaffAdapter = new StaffAdapter(this, mUserNames);
		mStaffListView.setAdapter(mStaffAdapter);
	}
	
	public void onBtnBackClicked(View view){
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, which leaves the current selections
		// unchanged.
		if(RESULT_OK == resultCode){
			if(274==requestCode
					||275==requestCode
					||277==requestCode){
				mProgressDialog = AppUtils.showProgressDialogById(this, -1,R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				// AttachmentTask replaces the code passed here with the Intent's "fileType" extra,
				// so that extra decides which branch runs.
				new AttachmentTask(requestCode, data).execute();
			} else if(REQUEST_SELECT_FOLLOW_PERSON == requestCode){
				if(data != null){
					this.mFollowName = data.getStringExtra("personName");
					this.mFollowId = data.getStringExtra("personId");
					mTvfollow.setText(mFollowName);
				}
			} else if(REQUEST_QPI_ATTACHMENT == requestCode){//处理QPIMediaActivity返回的照片
				mProgressDialog = AppUtils.showProgressDialogById(this, -1,R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				new AttachmentTask(requestCode, data).execute();
			}else if(281==requestCode){
				final Uri uri = data.getData();
				new AsyncTask<String, String, String>(){

					@Override
					protected void onPreExecute() {
						mProgressDialog = AppUtils.showProgressDialogById(InspectRelayActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
					}

					@Override
					protected String doInBackground(String... params) {
						String filePath = AppUtils.getPathFromUri(InspectRelayActivity.this, uri);
						if(AppUtils.isEmpty(filePath)){
							return null;
						}else{
							return  ImageUtil.saveWatermarkedPhoto(InspectRelayActivity.this, filePath, "", "");
						}
					}
					
					@Override
					protected void onPostExecute(String filePath) {
						if(!AppUtils.isEmpty(filePath)){
							ArrayList<String> photos = new ArrayList<String>();
							photos.add(filePath);
							Intent data = new Intent();
							// Builds an Intent in the same shape QPIMediaActivity returns, with
							// fileType 274 and a PHOTOS_KEY list. AttachmentTask then takes its
							// photo branch even though the request code passed is 281.
							data.putExtra("fileType", 274);
							data.putExtra("PHOTOS_KEY", photos);
							new AttachmentTask(requestCode, data).execute();
						}else{
							// When no usable path comes back, AttachmentTask never runs, so the
							// dialog opened in onPreExecute has to be closed here.
							mProgressDialog.dismiss();
						}
					}
					
				}.execute();
			}else if(REQUEST_STAFF == requestCode){
				// The picker returns the full selection, so both lists are cleared and refilled
				// instead of merged; the adapter is refreshed only when names came back.
				ArrayList<String> itemIds = (ArrayList<String>) data.getSerializableExtra("userids");
				ArrayList<String> names = (ArrayList<String>) data.getSerializableExtra("usernames");
				mUserNames.clear();
				if(names != null){
					mUserNames.addAll(names);
					mStaffAdapter.notifyDataSetChanged();
				}
				mUserIds.clear();
				if(itemIds != null){
					mUserIds.addAll(itemIds);
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(R.id.btnTextRight == viewId){
			String persname = mTvfollow.getText().toString();
			// Submission is blocked while the follow text still equals the relay_select_person
			// prompt.
			if(getString(R.string.relay_select_person).equals(persname)){
				Toast.makeText(this, getString(R.string.follow_not_null),
						Toast.LENGTH_LONG).show();
			}else{
				if(mIsOnline){//在线模式直接派单
					distributeOrder();
				}else{
					saveRelayRecord();
				}
			}
		}else if(R.id.follow_person_layout == viewId){
			// The online and offline pickers take different extras. Both are single-choice and
			// return personName and personId under REQUEST_SELECT_FOLLOW_PERSON.
			com.selnedor.util.AppUtils.hideKeyboard(this, this);
			Intent i = new Intent();
			if(mIsOnline){
				i.setClass(this,InspectHelpUserOnlineActivity.class);
				i.putExtra("mProjectId", mTask.getProjectId());
				i.putExtra("name", fromName);
				i.putExtra("taskId", mTask.getTaskId());
			}else{
				i.setClass(this,InspectHelpUserActivity.class);
				i.putStringArrayListExtra("userids", mUserIds);
				i.putExtra("name", fromName);
				i.putStringArrayListExtra("usernames", mUserNames);
				i.putExtra("projectId", mTask.getProjectId());
			}
			i.putExtra("mSingleChoose", true);
			startActivityForResult(i, REQUEST_SELECT_FOLLOW_PERSON);
		}else if(R.id.view_staff_add == viewId){
			// The current helper lists are passed in so the picker can preselect them;
			// multi-choice is allowed here.
			Intent i = new Intent(this, InspectPersonSearchActivity.class);
			i.putExtra("QPI_PROJECT_ID_EXTRA", mTask.getProjectId());
			i.putStringArrayListExtra("userids", mUserIds);
			i.putStringArrayListExtra("usernames", mUserNames);
			i.putExtra("mSingleChoose", false);
			startActivityForResult(i, REQUEST_STAFF);
		}
	}
	
	//处理附件
	private class AttachmentTask extends AsyncTask<Void, Void, Void>{
		
		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;
		
		public AttachmentTask(int requestCode, Intent data){
			this.requestCode = requestCode;
			this.data = data;
			inflater = getLayoutInflater();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Callers in onActivityResult usually show the dialog already; this avoids opening a
			// second one.
			if(mProgressDialog == null || !mProgressDialog.isShowing()){
				mProgressDialog = AppUtils.showProgressDialogById(InspectRelayActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			mediaFiles = new ArrayList<File>();
			if(data != null){
				// Example: the gallery path passes 281 with fileType 274, so requestCode becomes
				// 274. An Intent without the extra yields 0, which matches no case and adds no
				// files.
				this.requestCode = data.getIntExtra("fileType", 0);
				
			}
			
			switch(requestCode){
			case 274:// 图片
				// Each path in the PHOTOS_KEY list goes through AppUtils.lockMediaFile, and the
				// returned File is what gets kept.
				ArrayList<String> photoStrings = data.getStringArrayListExtra("PHOTOS_KEY");
				File file = null;
				if(photoStrings != null && photoStrings.size() > 0){
					for (String photo : photoStrings) {
						file = AppUtils.lockMediaFile(photo);
						mediaFiles.add(file);
					}
				}
				break;
			case 275:// 视频
				file = AppUtils.lockCapturedMedia(data);
				mediaFiles.add(file);
				break;
			case 277:// 音频
				file = AppUtils.lockRecordedMedia(data);
				mediaFiles.add(file);
				break;
			};
			
			if(mediaFiles != null && mediaFiles.size()> 0){
				// record saved before, its Attachments is null
				if (mAttachments == null) {
					mAttachments = new ArrayList<String>();
				}
				// Paths are appended in order with no duplicate check, so picking the same photo
				// twice saves it twice.
				for (File item : mediaFiles) {
					mAttachments.add(item.getPath());
				}
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissDialog(mProgressDialog);
			if (inflater == null) {
				inflater = (LayoutInflater) InspectRelayActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			MediaAttachment mediaAttachment = null;
			if (mediaFiles != null && mediaFiles.size() > 0) {
				for (File item : mediaFiles) {
					mediaAttachment = new MediaAttachment();
					switch (requestCode) {
					case 275:// 视频
						inflater.inflate(R.layout.video_attach_button, null);
						mediaAttachment.type = 273;
						break;
					case 277:// 音频
						inflater.inflate(R.layout.audio_attach_button, null);
						mediaAttachment.type = 274;
						break;
					case 274:// 图片
						// The self_modified_ marker in the path changes only the layout inflated;
						// the type is 272 either way.
						if(item.getPath().contains("self_modified_")){
							inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
						}else{
							inflater.inflate(R.layout.image_attach_button, null);
						}
						// The type set on the grid entry differs from the request code: photos 274
						// become 272, video 275 becomes 273, and audio 277 becomes 274.
						mediaAttachment.type = 272;
						break;
					};
					mediaAttachment.mediaFile = item;
					if(mAttachmentsDataHolder == null){
						mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
					}
					// Inserts just before the trailing add button. With [add], size 1 gives index
					// 0, so the list becomes [new, add]; with [a, add], size 2 gives index 1. An
					// empty list inserts at 0.
					mAttachmentsDataHolder.add(mAttachmentsDataHolder.size() == 0 ? 0 : mAttachmentsDataHolder.size() - 1, mediaAttachment);
				}
				
			}
			mAttachmentAdapter.notifyDataSetChanged();
			
			// References are dropped once the grid has been updated, so the task holds on to no
			// files, Intent or inflater.
			mediaFiles = null;
			data = null;
			inflater = null;
		}
	}
	
	private AdapterView.OnItemClickListener gvListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the same list the adapter shows, so the add button is the last
			// position.
			MediaAttachment attachment = mAttachmentsDataHolder.get(position);
			if(attachment != null){
				if(attachment.pathType == 289){
					//点击添加附件
					String[] items = new String[]{"拍照", "从手机中选取照片"};
					AlertDialog.Builder dialog = new AlertDialog.Builder(InspectRelayActivity.this)
					.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							// The media screen opens with its video and voice options hidden, and
							// its result comes back under REQUEST_QPI_ATTACHMENT.
							case 0://拍照
								Intent qpiMediaIntent = new Intent(InspectRelayActivity.this, QPIMediaActivity.class);
								qpiMediaIntent.putExtra("hideVideo", true);
								qpiMediaIntent.putExtra("hideVoice", true);
								startActivityForResult(qpiMediaIntent, REQUEST_QPI_ATTACHMENT);
								break;
							case 1://图库
								// Any image picker can answer; its Uri is handled by the 281
								// branch of onActivityResult.
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
								intent.setType("image/*");
								startActivityForResult(intent, 281);
								break;
							}
						}
					});
					dialog.show();
				}else{
					// Entries other than pathType 277 are opened from their local file, and the
					// progress dialog is handed over with them. Entries with 277 are downloaded by
					// fileId, and the listener closes the dialog when the download completes.
					if(attachment.pathType != 277){
						mProgressDialog = AppUtils.showProgressDialogById(InspectRelayActivity.this, -1,R.string.please_wait_for_a_sec, true, false, mProgressDialog);
						AppUtils.decryptAndOpenFile(attachment.mediaFile.getPath(), InspectRelayActivity.this, mProgressDialog);
					}else if(attachment.pathType == 277){
						mProgressDialog = AppUtils.showProgressDialogById(InspectRelayActivity.this, -1,R.string.download_in_progress, true, false, mProgressDialog);
						DownloadListener downloadListener = new DownloadListener() {
							@Override
							public void onDownloadComplete() {
								mProgressDialog.dismiss();
							}
						};
						DownloadTask downloadTask = new DownloadTask(InspectRelayActivity.this);
						downloadTask.setListener(downloadListener);
						downloadTask.execute(attachment.fileId);
					}
				}
			}
		}
	};

	//保存改派数据
	private void saveRelayRecord(){
		// Steps run in this order. The relay record is inserted with sync "0", and the task's
		// currId moves to the follow person. Attachment rows are stored under the task id with
		// status "3", and the upload is started only when a network is connected. The screen
		// finishes right away without waiting for the upload.
		ContentResolver contentResolver = getContentResolver();
		String userId = QPIApplication.getPreference("userId", "");
		String userName = QPIApplication.getPreference("userName", "");
		// Relay attachments are keyed by the task id, as the record upload marks them.
		String serverTaskDetailId = mTask.getTaskId();
		// Local device time in the same pattern saveTaskRecord parses.
		String dataTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		ContentValues values = new ContentValues();
		
		values.put("inspectTaskId", mTask.getTaskId());
		values.put("relayTime", dataTime);
		values.put("relayUserId", userId);//操作人
		values.put("relayUserName", userName);
		values.put("managerUserId", mFollowId);//改派人
		values.put("managerUserName", mFollowName);
		// Example: ids ["u1","u2"] become "u1,u2"; with no helpers the value is an empty string.
		values.put("helpUserIds", joinArray(",", mUserIds.toArray()));
		// "0" marks the record as not yet uploaded; UploadRecordTask sets it to "1" after the
		// server returns flag 1.
		values.put("sync", "0");
		values.put("currUserId", userId);
		values.put("remark", mEtDesc.getText().toString());
		
		contentResolver.insert(QPIPhoneProvider.INSPECT_RECORD_URI, values);
		
		String sql_where = "userId=? AND taskId=?";
		ContentValues values2 = new ContentValues();
		values2.put("currId", mFollowId);
		// Only the row owned by the current user for this task is updated, which hands the task to
		// mFollowId.
		contentResolver.update(QPIPhoneProvider.INSPECT_TASK_URI, values2, sql_where, new String[]{userId, mTask.getTaskId()});		

		if(mAttachments != null && mAttachments.size()>0){
			String mediaPath;
			int attachmentType = 0;
			for (int i = 0; i < mAttachments.size(); i++) {
				mediaPath = mAttachments.get(i);
				attachmentType = AppUtils.getMediaType(mediaPath);
				// A path whose media type resolves to 0 is skipped, so it gets no attachment row.
				if (attachmentType != 0) {
					ContentValues attachmentValues = new ContentValues();
					attachmentValues.put("serverTaskDetailId", serverTaskDetailId);
					attachmentValues.put("attachmentType", "RELAY_ATTACHMENT");
					attachmentValues.put("userAccount", QPIApplication.getPreference("userAccount", null));
					attachmentValues.put("localPath", mediaPath);
					attachmentValues.put("status", "3");
					attachmentValues.put("type", String.valueOf(attachmentType));
					// Each row gets a freshly generated file id; its size is stored as "0".
					attachmentValues.put("fileId", AppUtils.generateUuid());
					attachmentValues.put("size", "0");
					attachmentValues.put("unloadFlag", "0");
					// Paths carrying the self_modified_ marker are flagged as modified with "1".
					attachmentValues.put("doModified", mediaPath.contains("self_modified_")?"1":"0");
					getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, attachmentValues);
				}
			}
		}
		
		if(AppUtils.isNetworkConnected(this)){
			// Runs on a plain thread so the insert-and-finish path is not held up. Without a
			// network the record keeps sync "0".
			new Thread(new UploadRecordTask(values)).start();
		}
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	private void distributeOrder(){
		// The button stays disabled until DistributeTask's onPostExecute re-enables it, which
		// prevents a second submit in the meantime.
		mBtnTextRight.setEnabled(false);
		mProgressDialog = ProgressDialog.show(this, "", "正在派单");
		new DistributeTask().execute();
	}
	
	/**
	 * Copies mTask into a task row with currId and currName set to the follow person and userId
	 * set to the logged-in user. It computes nextTime for taskType "2", then updates the row for
	 * this task and user or inserts a new one.
	 */
	private void saveTaskRecord(){	
		if(mTask != null){
			String taskId = mTask.getTaskId();
			
			ContentValues values = new ContentValues();
			values.put("deviceId", mTask.getDeviceIds());
			values.put("taskState", mTask.getTaskState());
			values.put("startTime", mTask.getStartTime());
			values.put("endTime", mTask.getEndTime());
			values.put("ruleName", mTask.getRuleName());
			values.put("standardLeveId", mTask.getStandardLeveId());
			values.put("sampleRate", mTask.getStandardSampleRate());
			values.put("cycle", mTask.getCycle());
			values.put("ownerId", mTask.getOwnerId());
			values.put("sourId", mTask.getSourId());
			values.put("projectId", mTask.getProjectId());
			values.put("projectName", mTask.getProjectName());
			values.put("locationId", mTask.getLocationId());
			values.put("locationName", mTask.getLocationName());
			values.put("currId", mFollowId);
			values.put("currName", mFollowName);
			values.put("task_source", 0);
			values.put("helpUserFlag", mTask.getHelpUserFlag());	//是否协助
			values.put("taskCategory", mTask.getTaskCategory());
			values.put("userId", mUserId);
			
			final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String handleTime = mTask.getFinalTime();
			String taskType = mTask.getTaskType();
			String intervalType=mTask.getIntervalType();
			String intervalNum=mTask.getIntervalNum();
			values.put("intervalType",intervalType);
			values.put("intervalNum",intervalNum);
			values.put("taskType",taskType);
			if(!AppUtils.isEmpty(handleTime)){
				values.put("handleTime", handleTime);
				// For taskType "2", nextTime comes from computeNextTime on the handle time. With
				// intervalType "2" the result is also clamped into that day's start–end window.
				if("2".equals(taskType)){//每日任务
					String nextTime=EquipmentFormRecordActivity.computeNextTime(handleTime, intervalType, intervalNum);
					if("2".equals(intervalType)){//每日巡查
						// Takes the date part before the first space of handleTime and pairs it
						// with the task's start and end times, so both must join into the
						// "yyyy-MM-dd HH:mm:ss" pattern to parse.
						String temp[]=handleTime.split(" ");
						String date=temp[0];
						String startTime=date+" "+mTask.getStartTime();
						String endTime=date+" "+mTask.getEndTime();
						try {
							Date nextTimeTemp=format.parse(nextTime);
							Date start=format.parse(startTime);
							Date end=format.parse(endTime);
							// Example with an 08:00:00–17:00:00 window on the handle date. A
							// computed 10:00 is kept and 07:00 becomes 08:00 that day. 18:00
							// becomes computeNextTime(start, "1", "1") from that day's 08:00.
							if(nextTimeTemp.getTime()>=start.getTime()&&nextTimeTemp.getTime()<=end.getTime()){
								//在规定的起始时间与结束时间之内
								values.put("nextTime", nextTime);
							}else if(nextTimeTemp.getTime()<start.getTime()){
								//取起始时间
								values.put("nextTime", startTime);
							}else if(nextTimeTemp.getTime()>end.getTime()){
								//取当前日期的下一日的起始时间
								String leastNextTime=EquipmentFormRecordActivity.computeNextTime(startTime, "1", "1");
								values.put("nextTime", leastNextTime);
							}
						} catch (ParseException e) {
							// If parsing fails, nextTime is left out of the row.
							e.printStackTrace();
						}
					}else{//非每日巡查按照正常逻辑记录
						values.put("nextTime", nextTime);
					}
				}
			}
			//不存在的task存之，存在的覆盖
			String where="taskId=? and userId=?";
		    // Works as an upsert keyed on taskId and userId; taskId is added to the values only
		    // for the insert, because the update's where clause already fixes it.
		    Cursor cursor =getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI, new String[]{"taskId"}, where, new String[]{taskId,mUserId}, null);
	        if(cursor!=null&&cursor.getCount()>0){
	        	getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, "taskId=? and userId=?", new String[]{taskId,mUserId});
	        }else{
	        	values.put("taskId", taskId);
	        	getContentResolver().insert(QPIPhoneProvider.INSPECT_TASK_URI, values);
	        }
	        if(cursor!=null){
	        	cursor.close();
	        }
		}
	}
	
	//拼接
	private String joinArray(String spStr, Object[] o) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < o.length; i++) {
			if (i == o.length - 1) {
				sb.append(o[i]);
			} else {
				sb.append(o[i]).append(spStr);
			}
		}
		return new String(sb);
	}
	
	/**
	 * Posts the follow person's id, the task id and the remark to the server. It returns the
	 * response body as UTF-8 text, or "" when the stream is null or any exception occurs.
	 */
	private class DistributeTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			String fileList = "";
			try {
				XmlParseTool xmlParser = new XmlParseTool();
				Map<String, String> values = new HashMap<String, String>();
				values.put("userId", mFollowId);
				values.put("taskId", mTask.getTaskId());
				values.put("desc", mEtDesc.getText().toString());
				String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_distributeOrderTI.do";
				NoticeLogger.info("url:"+url+"?userId="+values.get("userId")+"&taskId="+values.get("taskId"));
				final InputStream is = xmlParser.postForm(url, values, false);
				if (is != null) {
					final String jsonString = new String(
							JsonUtils.readStreamToBytes(is), "UTF-8");
					fileList = jsonString;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fileList;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:"+result.toString());
			mBtnTextRight.setEnabled(true);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			OperationResult operationResult = JsonUtils.parseResult(result);
			// Result 1 or 2 closes the screen with RESULT_OK. The local task row is rewritten only
			// for 1, and only when the follow person is the current user. The server's errMsg is
			// shown as a toast whether or not the call succeeded.
			if (operationResult.result == 1||operationResult.result == 2) {
				if (operationResult.result == 1 && mUserId.equals(mFollowId)) {
					saveTaskRecord();
				}
				setResult(RESULT_OK);
				finish();
			}
			Toast.makeText(InspectRelayActivity.this, operationResult.errMsg,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the saved relay record to the server; record keys are renamed on the way, for example
	 * managerUserId is posted as manageUserId.
	 */
	private class UploadRecordTask implements Runnable{

		private ContentValues values;
		
		public UploadRecordTask(ContentValues values){
			this.values = values;
		}
		
		@Override
		public void run() {
			
			try{
				String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadTaskRalayRecordTI.do";
				Map<String, String> postValues = new HashMap<String, String>();
				String inspectTaskId = values.getAsString("inspectTaskId");
				postValues.put("taskId", inspectTaskId);
				postValues.put("relayTime", values.getAsString("relayTime"));
				postValues.put("relayUserId", values.getAsString("relayUserId"));
				postValues.put("manageUserId", values.getAsString("managerUserId"));
				postValues.put("helpUserIds", values.getAsString("helpUserIds"));
				postValues.put("remark", values.getAsString("remark"));
				NoticeLogger.info("url:"+url
						+"?taskId="+postValues.get("taskId")
						+"&relayTime="+postValues.get("relayTime")
						+"&relayUserId="+postValues.get("relayUserId")
						+"&manageUserId="+postValues.get("manageUserId")
						+"&helpUserIds="+postValues.get("helpUserIds")
						+"&remark="+postValues.get("remark"));
				InputStream is = AppUtils.httpPost(url, postValues);
				int flag;
				try {
					XmlParseTool parser = new XmlParseTool();
					flag = parser.parseFlag2(is);
					NoticeLogger.info("submit inpect record result:"
							+flag);
				} finally {
					// The response stream is closed even if parsing the flag throws.
					is.close();
				}
				// Flag 1 marks every relay record with this task id as synced. It also sets every
				// attachment row with this serverTaskDetailId to status "4".
				if(1 == flag){
					ContentValues value = new ContentValues();
					value.put("sync", "1");
					String sql_where = "inspectTaskId=?";
					getContentResolver().update(QPIPhoneProvider.INSPECT_RECORD_URI, value, sql_where, new String[]{inspectTaskId});
					
					value.clear();
					value.put("status", "4");
					getContentResolver().update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, value, "serverTaskDetailId=?", new String[]{inspectTaskId});
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Backed by the same list instance as mUserNames, so refilling that list and calling
	 * notifyDataSetChanged is enough to update the rows.
	 */
	class StaffAdapter extends BaseAdapter{

		class ViewHolder{
			TextView nameText;//人名
			View deleteView;//删除的view
		}
		
		private Context mContext;
		private List<String> staffs;
		public StaffAdapter(Context context, List<String> staffs){
			this.mContext = context;
			this.staffs = staffs;
		}
		
		@Override
		public int getCount() {
			return staffs.size();
		}

		@Override
		public Object getItem(int position) {
			return staffs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_order_finish_service_item, null);
				viewHolder = new ViewHolder();
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.deleteView = convertView.findViewById(R.id.iv_delete);
				// The ViewHolder is stored on the row so recycled rows skip findViewById.
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			View numView = convertView.findViewById(R.id.numberVariateView);
			// The shared row layout has a number view that this list does not use, so it is hidden
			// on every bind.
			numView.setVisibility(View.GONE);
			
			viewHolder.nameText.setText(staffs.get(position));
			viewHolder.deleteView.setVisibility(View.VISIBLE);
			// The listener is set again on each bind, so the captured position matches the row
			// shown. It removes the same index from both parallel lists.
			viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mUserNames.remove(position);
					mUserIds.remove(position);
					mStaffAdapter.notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
	}
}
