/*
 * Screen on which the user records one operation on a feedback order: a description or reason, a
 * follower, and photo, video or audio attachments. onCreate reads the operation and order from the
 * intent, and initViews then picks the visible sections and the default follower from the
 * operation id. Submitting runs SubmitOrderTask. It writes the record, the order's new state and
 * the attachment rows through the content provider, then uploads on a separate thread. Attachment
 * results come back through onActivityResult, are gathered off the main thread by
 * AttachmentResultTask, and are shown as clickable views. The record sort number is shared across
 * records through the application preferences.
 */
package com.talvifen.feedback.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.feedback.model.FeedbackOperation;
import com.talvifen.feedback.model.FeedbackOrder;
import com.talvifen.feedback.model.FeedbackUser;
import com.talvifen.feedback.util.FeedbackSyncer;
import com.talvifen.feedback.util.OrderStatusHelper;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.model.MediaAttachment;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.io.File;
import java.util.ArrayList;

public class MakeOrderActivity extends BaseFlingActivity implements View.OnClickListener {

	private EditText mEtRecordDesc;
	private TextView mTvFollow;
	/**
	 * Follower id. initViews seeds it, the picker result may replace it, and it must be non-empty
	 * before submitting. It is also compared with mUserId to decide what result is returned.
	 */
	private String mFollowId;
	private String mProjectId;

	private TextView mTvTitle;
	private LinearLayout mRecordLayout;
	private LinearLayout mFollowLayout;
	private LinearLayout mReosionLayout;
	private FeedbackOperation mOperation;
	private FeedbackOrder mFeedbackOrder;
	private Button mBtnTextRight;
	private String mUserId;
	private String mUserName;
	/**
	 * Last used record sort number from preferences. It defaults to -1, so the first record saved
	 * on a fresh install gets sortNum 0.
	 */
	private int mCurrentSortNum;
	private LinearLayout mAttachmentLayout;
	private View mAttachmentLayoutParent;
	private ProgressDialog mProgressDialog;
	/**
	 * Local paths of chosen attachments, appended by AttachmentResultTask. It stays null until the
	 * first attachment arrives. When non-empty it sets the record's attachments flag to "1" and
	 * produces one attachment row per usable path.
	 */
	private ArrayList<String> mAttachments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.make_order);
		Intent intent = getIntent();
		// initViews and saveRecord call methods on both objects without null checks, so the
		// launching intent must carry both the "operation" and "order" extras.
		mOperation = (FeedbackOperation) intent.getSerializableExtra("operation");
		mFeedbackOrder = (FeedbackOrder) intent.getSerializableExtra("order");
		initViews();
	}
	
	private void initViews(){
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(mOperation.getOperationName());
		}
		
		mEtRecordDesc = (EditText) findViewById(R.id.tvRecord);
		mRecordLayout = (LinearLayout) findViewById(R.id.recordLayout);
		mFollowLayout = (LinearLayout) findViewById(R.id.followLayout);
		mFollowLayout.setOnClickListener(this);
		mReosionLayout = (LinearLayout) findViewById(R.id.reasonLayout);
		// Operation 5 shows only the reason section and hides the description and follower picker.
		// Every other operation shows the description instead.
		if (mOperation.getOperationId() == 5) {
			mRecordLayout.setVisibility(View.GONE);
			mFollowLayout.setVisibility(View.GONE);
			mReosionLayout.setVisibility(View.VISIBLE);
		} else {
			// Operations 3 and 11 keep the description but hide the follower picker, so the
			// default follower chosen below cannot be changed.
			if (mOperation.getOperationId() == 3 || mOperation.getOperationId() == 11) {
				mFollowLayout.setVisibility(View.GONE);
			} else {
				mFollowLayout.setVisibility(View.VISIBLE);
			}
			mRecordLayout.setVisibility(View.VISIBLE);
			mReosionLayout.setVisibility(View.GONE);
		}
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setTextColor(getResources().getColorStateList(R.color.btn_text_right));
		mBtnTextRight.setOnClickListener(this);
		mTvFollow = (TextView) findViewById(R.id.tvFollow);
		mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		mAttachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);

		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		mCurrentSortNum = sharedPreferences.getInt("feedbackRecordSortNum", -1);
		mUserId = sharedPreferences.getString("userId", "");
		mUserName = sharedPreferences.getString("userName", "");
		// The default follower is the current user, except for operations 5 and 3, which keep the
		// order's owner. Operation 11 therefore gets the current user without a visible picker.
		if (mOperation.getOperationId() != 5 && mOperation.getOperationId() != 3) {
			mTvFollow.setText(mUserName);
			mFollowId = mUserId;
		} else {
			mTvFollow.setText(mFeedbackOrder.getOwnerName());
			mFollowId = mFeedbackOrder.getOwnerId();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	private void submitOrder() {
		// Runs on the thread pool executor, so the save does not wait behind other AsyncTasks
		// queued on the default serial executor.
		new SubmitOrderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class SubmitOrderTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return saveOrderInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onSubmitted(result);
		}

		/**
		 * saveRecord runs synchronously on this worker thread, so the local rows exist before
		 * onPostExecute. The upload is handed to a new thread and is not awaited, so 0 is returned
		 * and the screen closes whatever the upload's outcome.
		 */
		protected Integer saveOrderInBackground(Void... params) {
			saveRecord();
			new Thread(new Runnable() {

				@Override
				public void run() {
					FeedbackSyncer syncer = new FeedbackSyncer(MakeOrderActivity.this);
					try {
						syncer.uploadFeedbackRecords(mFeedbackOrder.getFeedbackOrderId());
					} catch (Exception e) {
						e.printStackTrace();
						// When the upload throws, the order row is flagged with
						// doHasRecordUpload=1 and a "REFRESH DATA ACTION" broadcast is sent so
						// listeners can reload.
						ContentValues values = new ContentValues();
						values.put("doHasRecordUpload", 1);
						getContentResolver().update(QPIPhoneProvider.FEEDBACK_ORDER_URI, values, "feedbackOrderId=?", new String[] { mFeedbackOrder.getFeedbackOrderId() });
						Intent intent = new Intent("REFRESH DATA ACTION");
						sendBroadcast(intent);
					}
				}
			}).start();
			return 0;
		}

		/**
		 * The result value is ignored. The caller gets the order back only when the follower is
		 * the current user; otherwise RESULT_OK is sent with a null intent.
		 */
		protected void onSubmitted(Integer result) {
			Intent intent = new Intent();
			if (mUserId.equals(mFollowId)) {
				intent.putExtra("order", mFeedbackOrder);
			} else {
				intent = null;
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void saveRecord() {
		String submitDate = AppUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
		String recordId = AppUtils.generateUniqueId();
		ContentValues values = new ContentValues();
		values.put("feedbackOrderCode", mFeedbackOrder.getFeedbackOrderCode());
		values.put("feedbackOrderId", mFeedbackOrder.getFeedbackOrderId());
		values.put("feedbackRecordId", recordId);
		values.put("followId", mFollowId);
		values.put("followName", mTvFollow.getText().toString());
		values.put("operationId", mOperation.getOperationId());
		values.put("operationName", mOperation.getOperationName());
		values.put("submitterId", mUserId);
		values.put("submitterName", mUserName);
		values.put("doUpload", 1);
		// The new record takes mCurrentSortNum + 1, and that same value is stored back at
		// feedbackRecordSortNum. For example, -1 gives a record with sortNum 0 and a stored
		// preference of 0, so the next screen continues from there.
		values.put("sortNum", mCurrentSortNum + 1);
		values.put("currUserId", mUserId);
		// The new state comes from OrderStatusHelper, using the operation id and the order's
		// current state. The same value is written to the order row below, so record and order
		// stay consistent.
		values.put("state", OrderStatusHelper.mapStatusCode(mOperation.getOperationId(), mFeedbackOrder.getState()));
		values.put("recordDesc", mEtRecordDesc.getText().toString());
		if (mAttachments != null && mAttachments.size() > 0) {
			values.put("attachments", "1");
		} else {
			values.put("attachments", "0");
		}
		values.put("submitDate", submitDate);
		getContentResolver().insert(QPIPhoneProvider.FEEDBACK_RECORD_URI, values);
		SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
		editor.putInt("feedbackRecordSortNum", mCurrentSortNum + 1);
		editor.commit();
		// Operation 11 only adds a record; the order's current handler and state stay unchanged.
		if (mOperation.getOperationId() != 11) {
			ContentValues valuesState = new ContentValues();
			valuesState.put("currId", mFollowId);
			valuesState.put("currName", mTvFollow.getText().toString());
			valuesState.put("state", OrderStatusHelper.mapStatusCode(mOperation.getOperationId(), mFeedbackOrder.getState()));
			getContentResolver().update(QPIPhoneProvider.FEEDBACK_ORDER_URI, valuesState, "feedbackOrderId=?", new String[] { mFeedbackOrder.getFeedbackOrderId() });
		}

		// 插入附件表中
		if (mAttachments != null && mAttachments.size() > 0) {
			// Each attachment row is linked to the record through serverTaskDetailId = recordId.
			// Paths whose media type resolves to 0 are skipped, although the record's attachments
			// flag above was already set from the list size.
			for (int i = 0; i < mAttachments.size(); i++) {
				String path = mAttachments.get(i);
				int mediaType = AppUtils.getMediaType(path);
				if (mediaType == 0) {
					continue;
				}
				ContentValues attachmentValues = new ContentValues();
				attachmentValues.put("serverTaskDetailId", recordId);
				attachmentValues.put("attachmentType", "ATTACHMENT_FEEDBACK");
				attachmentValues.put("userAccount", QPIApplication.getPreference("userAccount", null));
				attachmentValues.put("localPath", path);
				attachmentValues.put("status", "3");
				attachmentValues.put("type", String.valueOf(mediaType));
				attachmentValues.put("fileId", AppUtils.generateUuid());
				attachmentValues.put("size", String.valueOf("0"));
				attachmentValues.put("unloadFlag", "0");
				// Paths containing "self_modified_" are marked as modified, matching the view
				// variant chosen in showMediaFiles.
				attachmentValues.put("doModified", path.contains("self_modified_") ? "1" : "0");
				getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, attachmentValues);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mFollowLayout) {
			Intent intent = new Intent(this, FeedbackFollowActivity.class);
			intent.putExtra("followType", 1);
			intent.putExtra("followId", mFollowId);
			intent.putExtra("followName", mTvFollow.getText());
			intent.putExtra("projectId", mProjectId);
			// Request code 1 is matched in onActivityResult to read the picked user.
			startActivityForResult(intent, 1);
		} else if (v == mBtnTextRight) {
			// Both the follower id and the shown name must be non-empty. The button is disabled to
			// block a second submit and is not re-enabled, because the screen finishes after
			// saving.
			if (!AppUtils.isEmpty(mFollowId) && !AppUtils.isEmpty(mTvFollow.getText().toString())) {
				mBtnTextRight.setEnabled(false);
				submitOrder();
			} else {
				showToast(getString(R.string.follow_not_null));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// These three codes are attachment results. The attachment area is made visible before
			// the background task starts.
			if (274 == requestCode || 275 == requestCode
					|| 277 == requestCode) {
				mAttachmentLayoutParent.setVisibility(View.VISIBLE);
				new AttachmentResultTask(requestCode, data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (requestCode == 1) {
				// Only a result carrying a "user" extra replaces the follower; otherwise the
				// previous follower stays.
				FeedbackUser user = (FeedbackUser) data.getSerializableExtra("user");
				if (user != null) {
					mTvFollow.setText(user.getUserName());
					mFollowId = user.getUserId();
				}
			}
		}
	}

	/**
	 * 处理拍照、录像、录音返回的附件结果
	 * 
	 */
	private class AttachmentResultTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts as the activity request code, but collectMediaFiles may overwrite it.
		 * showMediaFiles then chooses layouts by the overwritten value.
		 */
		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;

		public AttachmentResultTask(int requestCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
			inflater = getLayoutInflater();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(MakeOrderActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return collectMediaFiles(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showMediaFiles(result);
		}

		protected Void collectMediaFiles(Void... params) {
			mediaFiles = new ArrayList<File>();
			if (data != null) {
				// A non-null result replaces the request code with its "fileType" extra. A result
				// without that extra yields 0, which hits the default case, so nothing is
				// collected.
				requestCode = data.getIntExtra("fileType", 0);
			}
			File file = null;
			switch (requestCode) {
			case 274:
				ArrayList<String> photos = data.getStringArrayListExtra("PHOTOS_KEY");
				if (photos != null && photos.size() > 0) {
					for (String photo : photos) {
						file = AppUtils.lockMediaFile(photo);
						mediaFiles.add(file);
					}
				}
				break;
			case 275:
				file = AppUtils.lockCapturedMedia(data);
				mediaFiles.add(file);
				break;
			case 277:
				file = AppUtils.lockRecordedMedia(data);
				mediaFiles.add(file);
				break;
			default:
				break;
			}
			// Collected paths are appended to the activity's list, which is created lazily.
			// Repeated results therefore accumulate attachments for the single saved record.
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if(mAttachments == null){
					mAttachments = new ArrayList<String>();
				}
				for (File media : mediaFiles) {
					mAttachments.add(media.getPath());
				}
			}
			return null;
		}

		/**
		 * Runs on the main thread. It dismisses the wait dialog, then inflates one view per
		 * collected file, choosing the layout and media type by requestCode.
		 */
		protected void showMediaFiles(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissDialog(mProgressDialog);
			if (inflater == null) {
				inflater = (LayoutInflater) MakeOrderActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (mAttachmentLayoutParent.getVisibility() != View.VISIBLE) {
					mAttachmentLayoutParent.setVisibility(View.VISIBLE);
				}
				View attachment = null;
				MediaAttachment media;
				for (File file : mediaFiles) {
					media = new MediaAttachment();
					switch (requestCode) {
					case 274:
						if (file.getPath().contains("self_modified_")) {
							attachment = inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
						} else {
							attachment = inflater.inflate(R.layout.image_attach_button, null);
						}
						media.type = 272;
						break;
					case 275:
						attachment = inflater.inflate(R.layout.video_attach_button, null);
						media.type = 273;
						break;
					case 277:
						attachment = inflater.inflate(R.layout.audio_attach_button, null);
						media.type = 274;
						break;
					default:
						break;
					}
					// A view is added only when a layout was inflated and the file exists.
					// attachment is reset so that a file hitting the default case is not attached
					// to a stale view.
					if (attachment != null && file != null) {
						media.mediaFile = file;
						attachment.setTag(media);
						attachment.setClickable(true);
						attachment.setOnClickListener(listener);
						mAttachmentLayout.addView(attachment);
						attachment = null;
					}
					// With continuous shooting enabled, each photo result reopens the camera under
					// code 274, whose result returns here through onActivityResult. Because the
					// check sits inside the loop, the camera is launched once per collected file.
					boolean shouldContinue = QPIApplication.sharedPreferences.getBoolean("SHOULD_CONTINUOUS_SHOOTING", false);
					if (requestCode == 274 && shouldContinue) {
						AppUtils.takePhoto(MakeOrderActivity.this, 274);
					}
				}
			}
			// Clears the per-run state; the task instance is not reused after this.
			mediaFiles = null;
			data = null;
			inflater = null;
		}
	}

	/**
	 * Opens a tapped attachment. Views with pathType 277 are downloaded by fileId, and the dialog
	 * closes when the download completes. All others have their local file decrypted and opened
	 * with the dialog passed along.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MediaAttachment media = (MediaAttachment) v.getTag();
			if (media != null) {
				if (media.pathType != 277) {
					mProgressDialog = AppUtils.showProgressDialogById(MakeOrderActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					AppUtils.decryptAndOpenFile(media.mediaFile.getPath(), MakeOrderActivity.this, mProgressDialog);
				} else if (media.pathType == 277) {
					mProgressDialog = AppUtils.showProgressDialogById(MakeOrderActivity.this, -1, R.string.download_in_progress, true, false, mProgressDialog);
					DownloadListener downloadListener = new DownloadListener() {

						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
						}
					};
					DownloadTask task = new DownloadTask(MakeOrderActivity.this);
					task.setListener(downloadListener);
					task.execute(media.fileId);
				}
			}
		}
	};
}
