/*
 * Shows a repair order's task, record and category text, plus a read-only form built from the
 * record's extendInfo JSON, then submits the follow-up record when the user taps the text button.
 * The order, the record and an optional list of attachment paths arrive as intent extras. The
 * satisfaction choice and a signature path come back through onActivityResult. SubmitTask does all
 * database writes and the upload off the UI thread. showSubmitResult then stores the upload
 * outcome on the order row, shows a toast and finishes with RESULT_OK.
 */
package com.talvifen.maintain.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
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
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.model.SatisfactionItem;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.QPIBottomBar;
import com.talvifen.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerConfirmActivity extends BaseFlingActivity implements
View.OnClickListener
{
	
	private Button mBtnTextRight;
	private TextView mTvTitle;
	
	// attachment
	private QPIBottomBar mQpiBottomBar;
	private LayoutInflater mLayoutInflater, mInflater;
	private  String mSignPath;
	private LinearLayout mAttachmentLayout;
	private View mAttachmentLayoutParent;
	/**
	 * Created in initViews and filled from the intent's path list; every entry counts toward the
	 * record's attachments flag, but only entries with a non-zero media type get an attachment
	 * row.
	 */
	private ArrayList<String> mAttachments;
	
	/**
	 * Shared by attachment opening and submission: each call to AppUtils.showProgressDialogById
	 * receives the current instance, and showSubmitResult dismisses whatever is stored here.
	 */
	private ProgressDialog mProgressDialog;
	private TextView mTvTaskDetail,mTvRecordDetail,mTvCate;
	private RepairOrder mRepairOrder;
	private OrderFollow mRepairRecord;
	/**
	 * Read from shared preferences with "" as the default; used in the order-row where clauses and
	 * to decide whether the order is returned to the caller.
	 */
	private String mUserId;
	private LinearLayout mSatisfactionLayout,mFormLayout,mCustomerSignatureLayout,mCustomerSignatureLayoutParent;
	private TextView mTvSatisfaction;
	private EditText mEtGuidance;
	/**
	 * Stays null until the satisfaction picker returns, in which case null is what gets stored
	 * under "satisfaction".
	 */
	private String mSatisfactionId;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_confirm);
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		Intent intent = getIntent();
		ArrayList<String> paths = (ArrayList<String>) intent.getSerializableExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME");
		mRepairOrder = (RepairOrder) intent.getSerializableExtra("mRepairOrder");
		mRepairRecord=(OrderFollow) intent.getSerializableExtra("mRepairRecord");
		// initViews must run before the paths are added, because it creates mAttachments and reads
		// mRepairOrder and mRepairRecord; a missing order or record extra throws
		// NullPointerException there.
		initViews();
		// Without a path list no attachment views are added, so the attachment section stays
		// hidden.
		if (paths != null)
		{
			mAttachments.addAll(paths);
			for (int i = 0; i < paths.size(); i++)
			{
				String path = paths.get(i);
				final File f = new File(path);
				addAttachmentView(f);
			}
		}
		
	}
	
	private void initViews()
	{
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null)
		{
			mTvTitle.setText(R.string.customer_confirm);
		}
		mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mQpiBottomBar = (QPIBottomBar) findViewById(R.id.bottomBar);
		
	
		// Photo, video and recording buttons are hidden, so attachments here come only from the
		// intent's path list.
		mQpiBottomBar.setPhotoGraphVisible(View.GONE);
		mQpiBottomBar.setVideoVisible(View.GONE);
		mQpiBottomBar.setRecordVisible(View.GONE);

		// attachment view
		mLayoutInflater = getLayoutInflater();
		mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		mAttachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);
		// Stays hidden until addAttachmentView inflates the first view.
		mAttachmentLayoutParent.setVisibility(View.GONE);
		mAttachments = new ArrayList<String>();
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);
		mTvTaskDetail=(TextView) findViewById(R.id.tvTaskDesc);
		mTvRecordDetail=(TextView) findViewById(R.id.tvRecordDetail);
		mTvCate=(TextView) findViewById(R.id.tvCate);
		mTvTaskDetail.setText(mRepairOrder.getTaskDesc());
		mTvRecordDetail.setText(mRepairRecord.getRecordDesc());
		mTvCate.setText(mRepairOrder.getCateName());
		mFormLayout=(LinearLayout) findViewById(R.id.formLayout);
		mSatisfactionLayout=(LinearLayout) findViewById(R.id.satisfactionLayout);
		mSatisfactionLayout.setOnClickListener(this);
		mCustomerSignatureLayoutParent=(LinearLayout) findViewById(R.id.customerSignatureLayoutParent);
		mCustomerSignatureLayoutParent.setOnClickListener(this);
		mCustomerSignatureLayout=(LinearLayout) findViewById(R.id.customerSignatureLayout);
		mTvSatisfaction=(TextView) findViewById(R.id.tvSatisfaction);
		mEtGuidance=(EditText) findViewById(R.id.etGuidance);
		// 添加表单
		addFormItems(mRepairRecord.getExtendInfo());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	public void onBtnBackClicked(View v)
	{
		finish();
	}
	
	/**
	 * Maps AppUtils.getMediaType results 1, 2 and 3 to a layout and a MediaAttachment type. Any
	 * other result leaves view null, so nothing is shown, although the path is still in
	 * mAttachments.
	 */
	private void addAttachmentView(final File file)
	{
		View view = null;
		MediaAttachment attachment = new MediaAttachment();
		
		
		int type = AppUtils.getMediaType(file.getPath());
		switch (type)
		{
			case 1:
				view = mInflater.inflate(R.layout.image_attach_button, null);
				attachment.type = 272;
				break;
			case 2:
				view = mInflater.inflate(R.layout.video_attach_button, null);
				attachment.type = 273;
				break;
			case 3:
				view = mInflater.inflate(R.layout.audio_attach_button, null);
				attachment.type = 274;
				break;
		}
		if (view != null && file != null)
		{
			attachment.mediaFile = file;
			if (mAttachmentLayoutParent.getVisibility() == View.GONE)
			{
				mAttachmentLayoutParent.setVisibility(View.VISIBLE);
			}
			mAttachmentLayout.addView(view);
			// The tag carries the MediaAttachment that the shared listener reads back on click.
			view.setTag(attachment);
			view.setClickable(true);
			view.setOnClickListener(listener);
		}
	}

	/**
	 * Shared by attachment views and the signature view. Any pathType other than 277 is decrypted
	 * and opened from its local file; 277 starts a DownloadTask keyed by fileId instead.
	 */
	private View.OnClickListener listener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			MediaAttachment attach = (MediaAttachment) v.getTag();
			if (attach != null)
			{
				// 277 marks an attachment that still has to be downloaded
				if (attach.pathType != 277)
				{
					mProgressDialog = AppUtils.showProgressDialogById(
							CustomerConfirmActivity.this, -1,
							R.string.please_wait_for_a_sec, true, false,
							mProgressDialog);
					AppUtils.decryptAndOpenFile(attach.mediaFile.getPath(),
							CustomerConfirmActivity.this, mProgressDialog);
				}
				else if (attach.pathType == 277)
				{
					mProgressDialog = AppUtils.showProgressDialogById(
							CustomerConfirmActivity.this, -1,
							R.string.download_in_progress, true, false,
							mProgressDialog);
					// Only dismisses the dialog when the download finishes; opening the file is
					// not done here.
					DownloadListener listener = new DownloadListener()
					{
						public void onDownloadComplete()
						{
							mProgressDialog.dismiss();
						}
					};
					final DownloadTask task = new DownloadTask(
							CustomerConfirmActivity.this);
					task.setListener(listener);
					task.execute(new String[]
					{
						attach.fileId
					});
				}
			}
		}
	};
	
	
	private void submitRecord()
	{
		SubmitTask sTask = new SubmitTask();
		sTask.execute();
	}
	
	/**
	 * Returns the value of uploadRepairRecords, or 0 when it throws. onPostExecute treats only 1
	 * as success.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Integer>
	{
		
		
		@Override
		protected Integer doInBackground(Void... params)
		{
			String submitDate = AppUtils.formatMillis(
					System.currentTimeMillis(),
					"yyyy-MM-dd HH:mm:ss");
			ContentValues recordValues = new ContentValues();
			recordValues.put("repairOrderId",
					mRepairRecord.getRepairOrderId());
			recordValues.put("repairRecordId",
					mRepairRecord.getRecordId());
			recordValues.put("userId",
					mRepairRecord.getUserId());
			recordValues.put("userName",
					mRepairRecord.getUserName());
			recordValues.put("followId",
					mRepairRecord.getFollowId());
			recordValues.put("followName",
					mRepairRecord.getFollowName());
			recordValues.put("receiptState",
					mRepairRecord.getReceiptState());
			recordValues.put("actionId",
					mRepairRecord.getActionId());
			recordValues.put("actionName",
					mRepairRecord.getActionName());
			// Every submitted record gets status 1, whatever the incoming record carried.
			recordValues.put("status", 1);
			recordValues.put("sortNum",
					mRepairRecord.getSortNum());
			recordValues.put("currUserId",
					mRepairRecord.getCurrUserId());
			recordValues.put("recordDesc",
					mRepairRecord.getRecordDesc());
			// For example, two intent paths and no signature give "1"; no paths and no signature
			// give "0". A path whose media type is 0 still counts here even though it gets no
			// attachment row below.
			if ((mAttachments != null && mAttachments.size() > 0)||mSignPath!=null)
			{
				recordValues.put("attachments",
						"1");
			}
			else
			{
				recordValues.put("attachments",
						"0");
			}
			recordValues.put("submitDate", submitDate);
			recordValues.put("extendInfo",
					mRepairRecord.getExtendInfo());
			recordValues.put("cateNumber",
					mRepairRecord.getCateNumber());
			
			recordValues.put("secondCateId", mRepairRecord.getSecondCateId());
			recordValues.put("secondCateName", mRepairRecord.getSecondCateName());
			recordValues.put("thirdCateId", mRepairRecord.getThirdCateId());
			recordValues
					.put("thirdCateName", mRepairRecord.getThirdCateName());
			recordValues.put("helpUserIds", mRepairRecord.getHelpUserIds());
			recordValues.put("moreCateIds", mRepairRecord.getMoreCateIds());
			recordValues.put("satisfaction", mSatisfactionId);
			recordValues.put("guidance", mEtGuidance.getText().toString());
			// The record row is inserted before the order update and before the upload call
			// further down.
			getContentResolver().insert(
					QPIPhoneProvider.REPAIR_RECORD_URI, recordValues);
			SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
			// Stores the submitted record's sortNum in shared preferences.
			editor.putInt("sortNum", mRepairRecord.getSortNum());
			editor.commit();

			ContentValues updateValues = new ContentValues();
			updateValues.put("receiptState",
					mRepairRecord.getReceiptState());
			updateValues.put("definitionName",
					mRepairOrder.getDefinitionName());
			updateValues.put("currId",
					mRepairOrder.getCurrId());
			updateValues.put("sourId",
					mRepairOrder.getSourId());
			updateValues.put("sourName",
					mRepairOrder.getSourName());
			
			// Updates only the row that matches both this order id and the logged-in user id.
			getContentResolver().update(
					QPIPhoneProvider.REPAIR_ORDER_URI,
					updateValues,
					"repairOrderId=? AND currUserId=?",
					new String[]
					{
							mRepairOrder.getRepairOrderId(), mUserId
					});
			
			if (mAttachments != null && mAttachments.size() > 0)
			{
				for (int i = 0; i < mAttachments.size(); i++)
				{
					String path = mAttachments.get(i);
					int type = AppUtils.getMediaType(path);
					// Paths of media type 0 are skipped. Each kept path gets its own fresh UUID as
					// fileId, with status "3", size "0" and unloadFlag "0".
					if(type!=0){
						ContentValues values = new ContentValues();
						values.put("serverTaskDetailId",
								mRepairRecord.getRecordId());
						values.put(
								"attachmentType",
								"REPAIR_ATTACHMENT");
						values.put("userAccount",
								QPIApplication.getPreference("userAccount", null));
						values.put("localPath", path);
						values.put("status",
								"3");
						values.put("type", String.valueOf(type));
						values.put("fileId",AppUtils.generateUuid());
						values.put("size", "0");
						values.put("unloadFlag", "0");
						getContentResolver().insert(
								QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
					}
				}
				
			}
			
			// The signature row shares the record id but uses its own attachmentType and a fixed
			// type of 1.
			if(mSignPath!=null){
				ContentValues values = new ContentValues();
				values.put("serverTaskDetailId",
						mRepairRecord.getRecordId());
				values.put(
						"attachmentType",
						"REPAIR_ATTACHMENT_SIGN");
				values.put("userAccount",
						QPIApplication.getPreference("userAccount", null));
				values.put("localPath", mSignPath);
				values.put("status",
						"3");
				values.put("type", 1);
				String fileId=AppUtils.generateUuid();
				values.put("fileId",fileId);
				values.put("size", "0");
				values.put("unloadFlag", "0");
				getContentResolver().insert(
						QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
			}
			
			
			MaintainSyncTool tool = new MaintainSyncTool(CustomerConfirmActivity.this);
			// Stays 0 when uploadRepairRecords throws IllegalStateException or IOException, which
			// showSubmitResult reports as a failure.
			int result = 0;
			try
			{
				result = tool.uploadRepairRecords(null);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			showSubmitResult(result);
		}
		
		/**
		 * Runs on the UI thread. A result of 1 sets doHasRecordUpload to 0 on the order row; any
		 * other value sets it to 1.
		 */
		protected void showSubmitResult(Integer result)
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
			String text = null;
			if (result == 1)
			{
				text = getString(R.string.submit_successfully);
				ContentValues values = new ContentValues();
				values.put("doHasRecordUpload",
						0);
				getContentResolver()
						.update(QPIPhoneProvider.REPAIR_ORDER_URI,
								values,
								"repairOrderId=? AND currUserId=?",
								new String[]
								{
									mRepairOrder.getRepairOrderId(), mUserId
								});
			}
			else
			{
				text = getString(R.string.submit_fail);
				ContentValues values = new ContentValues();
				values.put(
						"doHasRecordUpload",
						1);
				getContentResolver()
						.update(QPIPhoneProvider.REPAIR_ORDER_URI,
								values,
								"repairOrderId=? AND currUserId=?",
								new String[]
								{
									mRepairOrder.getRepairOrderId(), mUserId
								});
			}
			Toast.makeText(CustomerConfirmActivity.this, text, Toast.LENGTH_LONG)
					.show();
			Intent intent = new Intent();
			// The order goes back in the result only when the logged-in user equals the order's
			// currId. Otherwise the result intent is null, but the code is still RESULT_OK.
			if (mUserId.equals(mRepairOrder.getCurrId()))
			{
				intent.putExtra("repairOrder", mRepairOrder);
			}
			else
			{
				intent = null;
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	/**
	 * Expects a JSON array of objects and adds one label/value row per object. Because setText
	 * overwrites, an object with several keys shows only the key its iterator returns last:
	 * [{"A":"1"}] gives the row "A：" / "1". Malformed JSON prints the exception and keeps any rows
	 * already added; empty input adds nothing.
	 */
	private void addFormItems(String extendInfo)
	{
		boolean isEmpty=AppUtils.isEmpty(extendInfo);
		try {
			if (!isEmpty) {
				JSONArray jsonArray=new JSONArray(extendInfo);
				if (jsonArray!=null&&jsonArray.length()>0) {
					LayoutInflater layoutInflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject itemJsonObject=jsonArray.getJSONObject(i);
						LinearLayout linearLayout=(LinearLayout) layoutInflater.inflate(R.layout.text_and_text, null);
						TextView tvLabel=(TextView) linearLayout.findViewById(R.id.tv);
						TextView tvValue=(TextView) linearLayout.findViewById(R.id.tvContent);
						Iterator<String> keys=itemJsonObject.keys();
						while (keys.hasNext()) {
							String label=keys.next();
							String value=itemJsonObject.getString(label);
							tvLabel.setText(label+"：");
							tvValue.setText(value);
							
						}
						mFormLayout.addView(linearLayout);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	}

	@Override
	public void onClick(View v) {
		// Tapping the signature area takes no action, so mSignPath changes only through
		// onActivityResult with request code 1.
		if(v==mCustomerSignatureLayoutParent){
			// tapping the signature area does nothing
		}else if(v==mSatisfactionLayout){
			Intent intent=new Intent(CustomerConfirmActivity.this,SatisfactionActivity.class);
			// Request code 2 is matched in onActivityResult to read the chosen SatisfactionItem.
			startActivityForResult(intent, 2);
		}else if(v==mBtnTextRight){
			// Submission goes ahead only when AppUtils.isDoubleClick returns true; otherwise the
			// user sees the interval_too_short toast.
			if (AppUtils.isDoubleClick(v))
			{
				// This dialog stays up until showSubmitResult dismisses it after the background
				// work.
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, -1, true, false, mProgressDialog);
				submitRecord();
			}
			else
			{
				Toast.makeText(this, R.string.interval_too_short, Toast.LENGTH_LONG).show();
			}
	      
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results are ignored, so the earlier signature and satisfaction
		// values are kept.
		if (resultCode==RESULT_OK) {
			if (1==requestCode) {
				// For request 1, the returned path replaces any earlier signature view via
				// removeAllViews. Its pathType 275 makes the shared listener open it locally.
				mSignPath=intent.getStringExtra("path");
				System.out.println("mSignPath:"+mSignPath);
				if (mSignPath!=null) {
					MediaAttachment attach = new MediaAttachment();
					attach.mediaFile = new File(mSignPath);
					attach.pathType = 275;
					View view = mLayoutInflater.inflate(
							R.layout.sign_attach_button, null);
					mCustomerSignatureLayout.removeAllViews();
					mCustomerSignatureLayout.addView(view);
					view.setTag(attach);
					view.setClickable(true);
					view.setOnClickListener(listener);
				}
			}else if(2==requestCode){
				// For request 2, the id is kept for submission and the name is shown; a null extra
				// changes nothing.
				SatisfactionItem satisfactionItem=(SatisfactionItem) intent.getSerializableExtra("satisfaction");
				if (satisfactionItem!=null) {
					mSatisfactionId=satisfactionItem.getSatisfactionId();
					mTvSatisfaction.setText(satisfactionItem.getSatisfactionName());
				}
			}
			
		}
		
	}

}
