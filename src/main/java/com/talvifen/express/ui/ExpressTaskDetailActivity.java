/*
 * Shows a read-only detail view of one express delivery passed in the launching Intent, and drives
 * a pickup submission that needs a customer signature first. The signature comes back from
 * SignActivity as a file path kept in mSignPath. Tapping the pick/send button then, after
 * confirmation, runs SaveSignatureTask, which records the signature in the local attachments
 * provider and uploads the file. On success it starts UploadSignFileTask to post the file
 * metadata, and that task's success starts UpdateExpressStatusTask to change the order status. All
 * three tasks share the mProgressDialog field, and the screen finishes with RESULT_OK only after
 * the status update returns code 0 and the user confirms.
 */
package com.talvifen.express.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.express.ui.dialog.AlertDialogHelper;
import com.talvifen.express.ui.dialog.AlertDialogHelper.ConfirmListener;
import com.talvifen.model.ExpressDelivery;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.OperationResult;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.sign.SignActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.XmlParseTool;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is its own click listener, so onClick tells sources apart by comparing the clicked
 * view with btn_pickorsend and mLlViewSign.
 */
public class ExpressTaskDetailActivity extends BaseActivity implements View.OnClickListener {

	private Button btn_edit, btn_pickorsend, btn_cancel;
	private ContentResolver resolver;
	private SharedPreferences mSharedPreference;
	private TextView mTvProjectName;// 项目名称
	private TextView mTvChooseBan;// 选择办公楼
	private ExpressDelivery mDelivery;
	private String mProjectId;
	private String mBanCode;
	private TextView mTvDeliveryNo;
	private TextView mTvDeliveryType;
	private EditText mEtHouseHoldName;
	private EditText mEtHouseHoldPhone;
	private TextView mTvHouseHoldName;
	private TextView mTvHouseHoldPhone;
	/**
	 * The delivery read once from the "delivery" Intent extra; fillDeliveryInfo calls its getters
	 * directly, so it must be present when the screen opens.
	 */
	private ExpressDelivery delivery;
	private boolean mFinshed;
	private boolean mSend;
	private Context mContext;
	private StringBuffer sb;
	/**
	 * Shared by all three tasks: each passes the current instance to showProgressDialogById and
	 * keeps the returned one, and each onPostExecute dismisses it before the next task in the
	 * chain shows it again.
	 */
	private ProgressDialog mProgressDialog;
	private TextView mTitleBar;
	private TextView tv_collection_time;
	private TextView tv_order_person;
	private TextView tv_order_time;
	private LinearLayout ll_done_delivery_task;// 是否完成任务
	private LinearLayout cancel_detail_layout;
	private TextView tv_collection_person;
	private TextView tv_collection_person_title;
	private TextView tv_collection_time_title;
	/**
	 * Becomes true once a signature path is returned; after that, tapping the signature row only
	 * shows a toast, so the signature cannot be replaced.
	 */
	private boolean mIsCustomerSign = false;
	/**
	 * Read from the "userId" preference with an empty-string default, then sent as loginId in the
	 * status update.
	 */
	private String loginId;// 登陆用户ＩＤ
	private static final int REQUEST_SIGN = 17;
	/**
	 * Stays null until onActivityResult receives a path; the pick/send button refuses to submit
	 * while it is empty.
	 */
	private String mSignPath;
	private LinearLayout mLlViewSign;
	private LinearLayout mCustomerSignatureLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_express_detail);

		// Order matters: initParams loads delivery and initViews finds the views, and
		// fillDeliveryInfo needs both.
		initParams();
		initViews();
		fillDeliveryInfo();
	}

	private void initParams() {
		mContext = this;
		// Local lookup of the "user_info" preferences file, used only to read the user id.
		SharedPreferences mSharedPreference = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		loginId = mSharedPreference.getString("userId", "");		
		delivery = (ExpressDelivery) (getIntent()
				.getSerializableExtra("delivery"));

	}

	private void initViews() {

		// 获取项目名称
		mTitleBar = (TextView) findViewById(R.id.tvTitle);
		mTitleBar.setText(getResources().getString(R.string.task_detail));
		mTvProjectName = (TextView) findViewById(R.id.tv_project_name);

		// 楼宇编码
		mTvChooseBan = (TextView) findViewById(R.id.tv_choose_ban);
		View iv_choose_ban = findViewById(R.id.iv_choose_ban);
		// The building picker arrow is hidden because this screen only displays the address.
		iv_choose_ban.setVisibility(View.GONE);

		mTvDeliveryNo = (TextView) findViewById(R.id.tv_deliveryNo);
		mTvDeliveryType = (TextView) findViewById(R.id.tv_deliveryType);
		mEtHouseHoldName = (EditText) findViewById(R.id.et_houseHoldName);
		mEtHouseHoldPhone = (EditText) findViewById(R.id.et_houseHoldPhone);
		// The editable name and phone fields are hidden and the TextView versions shown instead,
		// keeping the household data read-only.
		mEtHouseHoldName.setVisibility(View.GONE);
		mEtHouseHoldPhone.setVisibility(View.GONE);

		mTvHouseHoldName = (TextView) findViewById(R.id.tv_houseHoldName);
		mTvHouseHoldPhone = (TextView) findViewById(R.id.tv_houseHoldPhone);
		mTvHouseHoldName.setVisibility(View.VISIBLE);
		mTvHouseHoldPhone.setVisibility(View.VISIBLE);
		
		tv_order_person = (TextView) findViewById(R.id.tv_order_person);
		tv_order_time = (TextView) findViewById(R.id.tv_order_time);
		btn_edit = (Button) findViewById(R.id.btn_edit);

		// 取件或送货
		btn_pickorsend = (Button) findViewById(R.id.btn_pickorsend);
		// 取消
		btn_cancel= (Button) findViewById(R.id.btn_cancel);
		
		// The pick/send button and the signature row are the views here that route to onClick.
		btn_pickorsend.setOnClickListener(this);
		ll_done_delivery_task = (LinearLayout) findViewById(R.id.ll_done_delivery_task);
		// The task-completion section stays hidden on this screen.
		ll_done_delivery_task.setVisibility(View.GONE);
		
		
		mLlViewSign = (LinearLayout) findViewById(R.id.view_sign);
		mLlViewSign.setOnClickListener(this);
		mCustomerSignatureLayout = (LinearLayout) findViewById(R.id.customerSignatureLayout);
	}

	@SuppressLint("NewApi")
	private void fillDeliveryInfo() {

		mTvProjectName.setText(delivery.getProjectName());
		mTvChooseBan.setText(delivery.getOwerAddr());

		mTvDeliveryNo.setText(delivery.getDeliveryNo());
		mTvDeliveryType.setText(delivery.getDeliveryName());
		
		mTvHouseHoldName.setText(delivery.getHouseHoldName());
		mTvHouseHoldPhone.setText(delivery.getHouseHoldPhoneNum());
		tv_order_person.setText(delivery.getPickupPerson());
		tv_order_time.setText(delivery.getPickupTime());

	}

	@Override
	public void onClick(View v) {
		if (v == btn_pickorsend) {
			// A delivery id is required, since the later tasks send it as recordId and expressId.
			if (delivery == null || AppUtils.isEmpty(delivery.getDeliveryId())) {
				Toast.makeText(this, "数据加载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// A signature path from onActivityResult is required before anything is saved or
			// uploaded.
			if(AppUtils.isEmpty(mSignPath)){
				Toast.makeText(this, "取件之前请签名确认", Toast.LENGTH_SHORT).show();
				return;
			}
			// The save, upload and status chain starts only when the user presses the dialog's
			// positive button.
			AlertDialogHelper.showMessageDialog(this, new ConfirmListener() {

				@Override
				public void onPositiveButtonClick() {
					new SaveSignatureTask().execute();
				}
			}, R.string.confoirm_operation);
			
		} else if (v == mLlViewSign) {
			// 查看用户签名节点
			if(mIsCustomerSign) {
				Toast.makeText(mContext, getString(R.string.customer_signature_done), Toast.LENGTH_SHORT).show();
			} else {
				startActivityForResult(new Intent(mContext, SignActivity.class), REQUEST_SIGN);
			}
			
		}
	}

	// 获取签名页面跳转返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed signature returns without touching mSignPath or the signature
		// layout.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_SIGN:
				// SignActivity hands back the saved image path in the "path" extra.
				mSignPath = data.getStringExtra("path");
				if (mSignPath != null) {

					// The signature file is wrapped in a MediaAttachment and stored as the tag of
					// the inflated button.
					MediaAttachment signatureAtatchment = new MediaAttachment();
					File file = new File(mSignPath);
					signatureAtatchment.mediaFile = file;
					signatureAtatchment.pathType = 275;
					View view = getLayoutInflater()
							.inflate(R.layout.sign_attach_button, null);
					// Clearing first keeps at most one signature button in the layout.
					mCustomerSignatureLayout.removeAllViews();
					mCustomerSignatureLayout.addView(view);
					view.setTag(signatureAtatchment);
					view.setClickable(true);
					view.setOnClickListener(this);
					mIsCustomerSign = true;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Closes the screen without setting a result.
	 */
	public void onBtnBackClicked(View view) {
		finish();
	}

	// 提交快递单状态更改
	public class UpdateExpressStatusTask extends
			AsyncTask<Void, Void, OperationResult> {
		/**
		 * Picks the endpoint: "SEND_EXPRESS" or "COLLECTION_EXPRESS"; this screen only creates the
		 * task with "COLLECTION_EXPRESS", action "1", and empty cancel reason and remark.
		 */
		private String mFlag;// 标识点击送货还是取件提交
		private String expressId;// 送货或取件任务ID
		private String actionId;// 具体操作描述
		private String loginId;// 登录人ID
		private String cancelReasonId;// 取消原因
		private String remark;// 备注

		public UpdateExpressStatusTask(String mFlag, String expressId,
				String actionId, String loginId, String cancelReasonId,
				String remark) {
			this.mFlag = mFlag;
			this.expressId = expressId;
			this.actionId = actionId;
			this.loginId = loginId;
			this.cancelReasonId = cancelReasonId;
			this.remark = remark;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(ExpressTaskDetailActivity.this,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false,
					mProgressDialog);
		}

		@Override
		protected OperationResult doInBackground(Void... unused) {

			try {
				String url = null;

				// The url depends only on mFlag; each flag has its own status endpoint.
				if ("SEND_EXPRESS".equals(mFlag)) {
					url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/updateUnpostExpressOrderStatusOfExpressId";
				} else if ("COLLECTION_EXPRESS".equals(mFlag)) {
					url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/updateUntakeExpressOrderStatusOfExpressId";
				}
				// All five fields go to the server as form parameters, empty strings included.
				Map<String, String> params = new HashMap<String, String>();
				params.put("expressId", expressId);
				params.put("actionId", actionId);
				params.put("loginId", loginId);
				params.put("cancelReasonId", cancelReasonId);
				params.put("remark", remark);

				XmlParseTool xmlParseTool = new XmlParseTool();
				// The XML reply from the form post is parsed into an OperationResult whose result
				// code and errMsg drive onPostExecute.
				OperationResult result = xmlParseTool.parseListResult(
						xmlParseTool.postFormTimed(url, params, -1));
				return result;

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			// Any caught network or parse exception yields null, which onPostExecute reports as a
			// failed submission.
			return null;
		}

		@Override
		protected void onPostExecute(OperationResult result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (result != null) {
				// sb is reset on each run, so the message is "提交成功" for code 0 or the server's
				// errMsg for code 1.
				sb = null;
				if (result.result == 0) {
					if (sb == null) {
						sb = new StringBuffer();
						sb.append("提交成功");
					}
				} else if (result.result == 1) {
					String errMsg = result.errMsg;
					if (sb == null) {
						sb = new StringBuffer();
						sb.append(result.errMsg);
					}
				}

				// The dialog's positive button closes the screen with RESULT_OK only for code 0;
				// after code 1 the screen stays open so the user can retry.
				AlertDialogHelper.showTextDialog(ExpressTaskDetailActivity.this,
						new ConfirmListener() {

							@Override
							public void onPositiveButtonClick() {

								if (result.result == 0) {
									setResult(RESULT_OK);
									finish();
								}
							}
						}, sb.toString());
			} else {
				Toast.makeText(mContext, "提交失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Saves the signature as a local attachment row, uploads the file, and then records the upload
	 * outcome in that row. fileId and fileCreatedTime are set in doInBackground and read in
	 * onPostExecute to start UploadSignFileTask.
	 */
	private class SaveSignatureTask extends
			AsyncTask<Void, Boolean, Boolean> {

		private String fileId;
		private String fileCreatedTime;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(ExpressTaskDetailActivity.this,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false,
					mProgressDialog);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean bUploaded = false;
			if (mSignPath != null) {
				// fileId is a UUID that keys the local row, names the uploaded file (fileId +
				// ".jpg"), and selects the row for the later update.
				String detailId = AppUtils.generateUniqueId();
				fileId = AppUtils.generateUuid();
				// 保存本地数据
				ContentValues signatureContentValues = new ContentValues();
				signatureContentValues.put(
						"serverTaskDetailId",
						detailId);
				signatureContentValues.put(
						"attachmentType",
						"ATTACHMENT_EXPRESS_ORDER");
				signatureContentValues.put(
						"userAccount",
						QPIApplication.getPreference("userAccount", null));
				signatureContentValues.put(
						"localPath", mSignPath);
				signatureContentValues.put(
						"status",
						"3");
				signatureContentValues.put(
						"type",
						1);
				signatureContentValues.put(
						"fileId", fileId);
				signatureContentValues.put(
						"size", "0");
				signatureContentValues.put(
						"unloadFlag", "0");
				getContentResolver().insert(
						QPIPhoneProvider.TASK_ATTACHMENTS_URI,
						signatureContentValues);
				// 上传附件
				FileUploader fileUploader = new FileUploader(mContext, null);
				Bundle bundle = new Bundle();
				bUploaded = fileUploader.uploadFile(fileId, mSignPath,
						fileId + ".jpg", bundle, true);
				// 更新数据
				String signatureStatus = bundle.getString("UNLOCK RESULT");
				fileCreatedTime = bundle.getString("fileCreatedTime");
				ContentValues values = new ContentValues();
				values.put(
						"fileStatus", signatureStatus);
				// unloadFlag is set to "1" after a successful upload and stays "0" otherwise.
				if (bUploaded) {
					values.put(
							"unloadFlag", "1");
				} else {
					values.put(
							"unloadFlag", "0");
				}

				mContext.getContentResolver().update(
						QPIPhoneProvider.TASK_ATTACHMENTS_URI, values,
						"fileId"
								+ "='" + fileId + "'", null);
			}
			// Returns false with no row written when mSignPath is null.
			return bUploaded;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Only a successful file upload moves on to posting the file metadata; otherwise a
			// failure toast ends the chain.
			if(result) {
				new UploadSignFileTask(fileId, fileCreatedTime).execute();
			}else {
				Toast.makeText(mContext,  "签名文件上传失败", Toast.LENGTH_SHORT).show();
				return;
			}
		};
	};
	
	/**
	 * Posts the uploaded file's metadata, linking fileId to the delivery id as recordId and
	 * sending the creation time taken from the upload bundle.
	 */
	private class UploadSignFileTask extends AsyncTask<Void, OperationResult, OperationResult>{
		private String fileId;
		private String fileCreatedTime;
		
		public UploadSignFileTask(String fileId, String fileCreatedTime) {
			this.fileId = fileId;
			this.fileCreatedTime = fileCreatedTime;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(ExpressTaskDetailActivity.this,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}
		
		@Override
		protected OperationResult doInBackground(Void... voids) {
			OperationResult operationResult = null;
			try {
                String url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/uploadExpressFiles";

                Map<String, String> params = new HashMap<String, String>();
                params.put("fileId", fileId);
                params.put("fileType", "1");
                params.put("recordId", delivery.getDeliveryId());
                params.put("fileStatu", "0");
                params.put("createTime", fileCreatedTime);
                params.put("doModified", "0");

                XmlParseTool xmlParseTool = new XmlParseTool();
                OperationResult mResult = xmlParseTool.parseListResult(
                        xmlParseTool.postFormTimed(url, params, -1));
                operationResult = mResult;

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			// Stays null when any caught exception occurs, which handleUploadResult treats as
			// failure.
			return operationResult;
		}

		@Override
		protected void onPostExecute(OperationResult result) {
			super.onPostExecute(result);
			handleUploadResult(result);
		}

		protected void handleUploadResult(OperationResult result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if(result!=null) {
				// This endpoint reports success as 1, while the status update treats 0 as success;
				// any code other than 0 or 1 just closes the dialog.
				if(result.result==1) {//上传成功，调用提交 取件/送货 结果
					// Chains to the pickup status update with the "COLLECTION_EXPRESS" flag,
					// action "1", and empty cancel reason and remark.
					new UpdateExpressStatusTask("COLLECTION_EXPRESS", delivery
							.getDeliveryId(), "1", loginId, "", "").execute();
				}else if(result.result==0){
					Toast.makeText(mContext,  "签名文件信息上传失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext,  "签名文件信息上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
