/*
 * Fills an inspection-record detail view from an InspectionRecord. bindTaskDetail finds each child
 * row by id, writes the record's values into it and hides any row whose value is empty, then
 * shades alternate visible rows. Attachments are queried off the UI thread by AttachmentQueryTask
 * and rendered as buttons that share one click listener. Audio plays from the local file directory
 * when the file is present and is otherwise fetched through downloadAudio, which can also re-run
 * the attachment query. The child views must already be inflated before setContent or
 * bindTaskDetail is called, because every row is looked up by id.
 */
package com.talvifen.ui.customviews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.ui.OrderDetailActivity;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.MediaAttachment;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class QPIRecordLayout extends LinearLayout {

	/**
	 * Rows still visible after binding, in a fixed order; rebuilt on each bind and used for the
	 * alternating backgrounds.
	 */
	private ArrayList<View> layoutVisibleView;
	/**
	 * Read from shared preferences on each bind; empty string when no userId is stored.
	 */
	private String mUserId;

	public QPIRecordLayout(Context context) {
		super(context);
	}

	public QPIRecordLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public QPIRecordLayout(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	@Override
	protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
		super.onLayout(isChanged, l, t, r, b);
	}

	private View submitTimeLayout = null, submitPersonLayout = null, submitRecordLayout = null, 
			attachmentLayout = null, qpiConclusionLayout = null, qpiSuggestionLayout = null, 
			qpiPunishmentLayout = null, qpiFollowUpPersonLayout = null, qpiPersonToPunish = null,
			qpiDeadline = null, qpiRepairOrderCode = null, 
			qpiCheckedLocationLayout = null ,qpiRemainLocationLayout = null , tobeReviewedPersonLayout = null;
	private LinearLayout attachmentCellLayout = null;

	/**
	 * Binds with a null role, which never equals "3", so the visible rows get alternating
	 * backgrounds.
	 */
	public void setContent(InspectionRecord record) {
		bindTaskDetail(record, null);
	}

	/**
	 * An isManager of "3" relabels four row captions instead of shading rows; any other value,
	 * null included, shades the odd-indexed visible rows.
	 */
	public void bindTaskDetail(InspectionRecord record, String isManager) {
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		layoutVisibleView = new ArrayList<View>();
		taskDetail = record;
		submitTimeLayout = findViewById(R.id.submitTimeLayout);
		submitPersonLayout = findViewById(R.id.submitPersonLayout);
		submitRecordLayout = findViewById(R.id.submitTimeLayout);
		attachmentLayout = findViewById(R.id.attachmentLayout);
		qpiConclusionLayout = findViewById(R.id.qpiConclusionLayout);
		qpiSuggestionLayout = findViewById(R.id.qpiSuggestionLayout);
		qpiPunishmentLayout = findViewById(R.id.qpiPunishmentLayout);
		qpiFollowUpPersonLayout = findViewById(R.id.qpiFollowUpPersonLayout);
		qpiPersonToPunish = findViewById(R.id.qpiPersonToPunish);
		qpiDeadline = findViewById(R.id.qpiDeadlineLayout);
		qpiRepairOrderCode = findViewById(R.id.qpiRepairOrderCodeLayout);
		// The repair-order icon starts hidden on every bind, and the click handler below hides it
		// again when there is no repair order id.
		findViewById(R.id.ivRepairOrderCode).setVisibility(View.GONE);
		qpiCheckedLocationLayout = findViewById(R.id.qpiCheckedLocationLayout);
		qpiCheckedLocationLayout.setVisibility(View.GONE);
		qpiRemainLocationLayout  = findViewById(R.id.qpiRemainLocationLayout);
		tobeReviewedPersonLayout = findViewById(R.id.tobeReviewedPersonLayout);

		tvSubmitTime = (TextView) findViewById(R.id.tvSubmitTime);
		tvSubmitTime.setText(record.getSubmitTime());
		tvQpiPerson = (TextView) findViewById(R.id.tvQpiPerson);
		tvQpiPerson.setText(record.getCheckerName());
		tvQpiRecord = (TextView) findViewById(R.id.tvQpiRecord);
		tvDeadline = (TextView) findViewById(R.id.tvDeadline);
		tvRepairOrderCode = (TextView) findViewById(R.id.tvRepairOrderCode);
		tvCheckedLocation = (TextView)findViewById(R.id.tvCheckedLocation);
		tvRemainLocation  = (TextView)findViewById(R.id.tvRemainLocation);
		tvTobeReviewedPerson = (TextView)findViewById(R.id.tvTobeReviewedPerson);
		
		btnAudio = (Button) findViewById(R.id.btnAudio);
		// fileId and filename are fields, so the audio listener reads the values from the latest
		// bind at click time.
		fileId = record.getFileId();
		if (!AppUtils.isEmpty(fileId)){
			btnAudio.setVisibility(View.VISIBLE);
			filename = fileId + ".amr";
			btnAudio.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Plays the cached .amr file when it exists under FILE_DIR, otherwise
					// downloads it, so a tap after the download has finished finds the file and
					// plays it.
					String audioPath = AppConstants.FILE_DIR + "/" + filename;
					if (new File(audioPath).exists()) {
						AppUtils.playAudio(audioPath, getContext());
					} else {
						downloadAudio(fileId);
					}
				}
			});
		} else {
			btnAudio.setVisibility(View.GONE);
		}

		// A non-null, non-empty check type is appended in parentheses, e.g. record "OK" with type
		// "Daily" shows "OK(Daily)".
		String recordType = record.getCheckType();
		String str = record
				.getRecord();
		if (recordType != null && !"".equals(recordType)) {
			str += "(" + recordType + ")";
		}
		tvQpiRecord.setText(str);

		// An attachments flag of "1" shows the section and starts an async provider query keyed by
		// the server task detail id; any other value, null included, hides it.
		if ("1".equals(record.getAttachments())) {
			attachmentLayout.setVisibility(View.VISIBLE);
			new AttachmentQueryTask(record.getServerTaskDetailId()).execute(new Void[0]);
		} else {
			attachmentLayout.setVisibility(View.GONE);
		}

		// 意见
		String conclusion = record.getConclusion();
		if (AppUtils.isEmpty(conclusion)) {
			qpiConclusionLayout.setVisibility(View.GONE);
		} else {
			qpiConclusionLayout.setVisibility(View.VISIBLE);
			tvQpiConclusion = (TextView) findViewById(R.id.tvQpiConclusion);
			tvQpiConclusion.setText(conclusion);
		}
		// 建议
		String opinion = record.getOpinion();
		if (AppUtils.isEmpty(opinion)) {
			qpiSuggestionLayout.setVisibility(View.GONE);
		} else {
			qpiSuggestionLayout.setVisibility(View.VISIBLE);
			tvQpiSuggestion = (TextView) findViewById(R.id.tvQpiSuggestion);
			tvQpiSuggestion.setText(opinion);
		}
		// 处分
		String punishScore = record.getToPunishScore();
		Context treeContext = getContext();
		if (AppUtils.isEmpty(punishScore)) {
			qpiPunishmentLayout.setVisibility(View.GONE);
		} else {
			qpiPunishmentLayout.setVisibility(View.VISIBLE);
			tvQpiPunishmentDetail = (TextView) findViewById(R.id.tvQpiPunishmentDetail);
			// Wraps the raw score in the punish and score_str strings, e.g. "5" becomes punish +
			// "5" + score_str.
			punishScore = AppUtils.getResString(treeContext, R.string.punish)
					+ punishScore
					+ AppUtils.getResString(treeContext, R.string.score_str);
			tvQpiPunishmentDetail.setText(punishScore);
		}
		// 复检人
		String personToFollowUp = record.getReCheckerAccountName();
		if (AppUtils.isEmpty(personToFollowUp)) {
			qpiFollowUpPersonLayout.setVisibility(View.GONE);
		} else {
			qpiFollowUpPersonLayout.setVisibility(View.VISIBLE);
			tvFollowUpPerson = (TextView) findViewById(R.id.tvFollowUpPerson);
			tvFollowUpPerson.setText(personToFollowUp);
		}
		// 处罚人
		String personToPunish = record.getPunishPerson();
		if (AppUtils.isEmpty(personToPunish)) {
			qpiPersonToPunish.setVisibility(View.GONE);
		} else {
			qpiPersonToPunish.setVisibility(View.VISIBLE);
			tvPersonToPunish = (TextView) findViewById(R.id.tvQpiPersonToPunish);
			tvPersonToPunish.setText(personToPunish);
		}
		// 处理限期
		String deadline = record.getDeadline();
		if (AppUtils.isEmpty(deadline)) {
			qpiDeadline.setVisibility(View.GONE);
		} else {
			qpiDeadline.setVisibility(View.VISIBLE);
			tvDeadline.setText(deadline);
		}
		//维修单号
		String repairOrderCode = record.getRepairOrderCode();
		if (AppUtils.isEmpty(repairOrderCode)) {
			qpiRepairOrderCode.setVisibility(View.GONE);
		} else {
			qpiRepairOrderCode.setVisibility(View.VISIBLE);
			tvRepairOrderCode.setText(repairOrderCode);
		}
		//已检查设备位置 
		String devicePatrAddrIds = record.getDevicePatrAddrIds();
		// The remaining-location row is hidden in both branches. The checked-location row shows
		// the number of distinct non-empty ids, e.g. "a,b,,a" splits into a, b, empty and a, which
		// counts 2.
		if (AppUtils.isEmpty(devicePatrAddrIds)) {
			qpiCheckedLocationLayout.setVisibility(View.GONE);
			qpiRemainLocationLayout.setVisibility(View.GONE);
		} else {
			qpiRemainLocationLayout.setVisibility(View.GONE);
			qpiCheckedLocationLayout.setVisibility(View.VISIBLE);
			Set<String> deviceLocationDetail = new HashSet<String>();
			for(String loc : devicePatrAddrIds.split(",")){
				if(!AppUtils.isEmpty(loc)){
					deviceLocationDetail.add(loc);
				}
			}
			repairOrderCode = String.valueOf(deviceLocationDetail.size())+ AppUtils.getResString(getContext(), R.string.equip_number);
			tvCheckedLocation.setText(repairOrderCode);
		}
		//待复查 
		String tobeview = record.getReviewedUserName();
		if (AppUtils.isEmpty(tobeview)) {
			tobeReviewedPersonLayout.setVisibility(View.GONE);
		} else {
			tobeReviewedPersonLayout.setVisibility(View.VISIBLE);
			tvTobeReviewedPerson.setText(tobeview);
		}
		// Visible rows are collected in this fixed order, with deadline ahead of punishment, and
		// the shading index follows it. The to-be-reviewed row is not collected, so it never takes
		// part in shading.
		if (submitTimeLayout.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(submitTimeLayout);
		}
		if (submitPersonLayout.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(submitPersonLayout);
		}
		if (submitRecordLayout.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(submitRecordLayout);
		}
		if (attachmentLayout.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(attachmentLayout);
		}
		if (qpiConclusionLayout.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(qpiConclusionLayout);
		}
		if (qpiSuggestionLayout.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(qpiSuggestionLayout);
		}
		if (qpiDeadline.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(qpiDeadline);
		}
		if (qpiPunishmentLayout.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(qpiPunishmentLayout);
		}
		if (qpiPersonToPunish.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(qpiPersonToPunish);
		}
		if (qpiFollowUpPersonLayout.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(qpiFollowUpPersonLayout);
		}
		if (qpiRepairOrderCode.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(qpiRepairOrderCode);
		}
		
		if (qpiCheckedLocationLayout.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(qpiCheckedLocationLayout);
		}
		
		if (qpiRemainLocationLayout.getVisibility() == View.VISIBLE) {
			layoutVisibleView.add(qpiRemainLocationLayout);
		} 
		// Clears any shading from an earlier bind first, so rebinding with a different set of
		// visible rows leaves no stale backgrounds.
		for (View row : layoutVisibleView) {
			row.setBackgroundResource(0);
		}
		if ("3".equals(isManager)){
			((TextView)findViewById(R.id.tvQpiPersonLabel)).setText(R.string.submitter);
			((TextView)findViewById(R.id.tvQpiRecordLabel)).setText(R.string.task_record);
			((TextView)findViewById(R.id.tvAttachmentLayoutLabel)).setText(R.string.attachment);
            ((TextView)findViewById(R.id.tvQpiConclusionLabel)).setText(R.string.operate);
		}else{
			// Odd indices get bg_color, e.g. with four visible rows the second and fourth are
			// shaded.
			for (int k = 0; k < layoutVisibleView.size(); k++) {
				if(k%2==1)
					layoutVisibleView.get(k).setBackgroundResource(R.color.bg_color);
			}
		}
		// Captured at bind time for the click handler below; the server task id also becomes the
		// code view's tag.
		final String mRepairOrderId = record.getRepairOrderId();
		final String serverTaskId   = record.getServerTaskId(); 
		tvRepairOrderCode.setTag(serverTaskId);
		tvRepairOrderCode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no repair order id, a tap only hides the icon. Otherwise it opens the order
				// detail screen for a result with request code 279, which needs the view's context
				// to be an Activity.
				if(AppUtils.isEmpty(mRepairOrderId)){
					findViewById(R.id.ivRepairOrderCode).setVisibility(View.GONE);
				}else{
					Intent inte = new Intent(getContext(), OrderDetailActivity.class);
					inte.setAction("taskOrderRecord");
					inte.putExtra("repairOrderId", mRepairOrderId);
					inte.putExtra("serverTaskId", serverTaskId);//任务服务器ID
					((Activity)getContext()).startActivityForResult(inte, 279);
				}
				
			}
		});
	}

	private TextView tvSubmitTime = null;
	private TextView tvQpiPerson = null;
	private TextView tvQpiRecord = null, tvQpiConclusion = null,
			tvQpiSuggestion = null, tvQpiPunishmentDetail = null,
			tvFollowUpPerson = null, tvPersonToPunish = null, tvDeadline = null, tvRepairOrderCode = null,tvCheckedLocation=null,tvRemainLocation=null,tvTobeReviewedPerson =null;
	/**
	 * Created on the first attachment render and reused after that.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Shared by audio downloads and file opening; each show call receives the current dialog and
	 * its return value replaces it.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * The query runs on a background thread and the resulting cursor is passed to showAttachments
	 * on the UI thread.
	 */
	private class AttachmentQueryTask extends AsyncTask {

        private String mId = null;

		public AttachmentQueryTask(String id) {
			mId = id;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Both callers pass an empty Void array, and the query does not read it.
			return queryAttachments((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showAttachments((Cursor) result);
		}

		protected Cursor queryAttachments(Void... unUsed) {
			String[] projection = AppConstants.ATTACH_PROJECTION;
			// Selects attachment rows whose serverTaskDetailId equals mId; String.valueOf turns a
			// null id into the text "null".
			String selectionClause = " serverTaskDetailId = ? ";
			Cursor cursor = getContext().getContentResolver().query(
					QPIPhoneProvider.TASK_ATTACHMENTS_URI, projection,
					selectionClause, new String[] { String.valueOf(mId) }, null);
			return cursor;
		}

		protected void showAttachments(Cursor cursor) {
			// A missing, closed or empty cursor renders nothing; a non-null one is closed before
			// returning.
			if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			if (inflater == null) {
				Context treeContext = getContext();
				inflater = (LayoutInflater) treeContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			// The cell container is looked up once and kept for later renders.
			if (attachmentCellLayout == null) {
				attachmentCellLayout = (LinearLayout) findViewById(R.id.attachmentCellLayout);
			}
			
			// Builds attachment buttons into the cell container, each wired to listener; the
			// cursor is closed only after this call because the renderer reads it.
			AppUtils.renderAttachButtons(cursor, inflater, 7,
					4, listener, attachmentCellLayout, null);
			
			cursor.close();
		}
	}

    private InspectionRecord taskDetail = null;
	private String fileId = null;
	private String filename = null;

	/**
	 * Null or empty ids are ignored; otherwise a progress dialog is shown until the download
	 * listener dismisses it.
	 */
	private void downloadAudio(String fileId) {
		if (!AppUtils.isEmpty(fileId)) {
			mProgressDialog = AppUtils.showProgressDialogById(getContext(), -1,
					R.string.download_in_progress, true, false, mProgressDialog);
			final String audioFileId = fileId;
			DownloadListener downloadListener = new DownloadListener() {
				@Override
				public void onDownloadComplete() {
					mProgressDialog.dismiss();
					// When the finished file is not the record's own audio, the attachment list is
					// queried and rendered again.
					if (!audioFileId.equals(QPIRecordLayout.this.fileId)) {
						new AttachmentQueryTask(taskDetail.getServerTaskDetailId())
								.execute(new Void[0]);
					}
				}
			};
			DownloadTask downloadTask = new DownloadTask(getContext());
			downloadTask.setListener(downloadListener);
			// File locking is turned off only for the record's own audio; attachment downloads
			// keep the task's default.
			if (audioFileId.equals(QPIRecordLayout.this.fileId)) {
				downloadTask.mShouldLockFile = false;
			}
			downloadTask.execute(fileId);
		}
	}

	private Button btnAudio = null;
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Attachment buttons carry their MediaAttachment as the tag; a tap on a view with no
			// tag does nothing.
			MediaAttachment mediaAttachment = (MediaAttachment) v.getTag();
			if (mediaAttachment != null) {
				File oneFile = null;
				// A pathType of 277 triggers a download; any other type is decrypted and opened
				// from its local file while a wait dialog shows.
				if (mediaAttachment.pathType != 277) {
					oneFile = mediaAttachment.mediaFile;
					mProgressDialog = AppUtils
							.showProgressDialogById(getContext(), -1,
									R.string.please_wait_for_a_sec, true, false,
									mProgressDialog);
					AppUtils.decryptAndOpenFile(oneFile.getPath(), getContext(),
							mProgressDialog);
				} else if (mediaAttachment.pathType == 277) {
					downloadAudio(mediaAttachment.fileId);
				}
			}
		}
	};

	
}
