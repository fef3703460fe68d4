/*
 * Lets the user cancel one delivery passed in the launching intent, either a send or a collection.
 * On creation it reads the delivery and the intent action, builds the screen, then starts a
 * background fetch of cancel reasons for that action. Tapping the reason row opens a list dialog
 * over the fetched reasons and stores the picked one. Tapping submit validates the choice, picks
 * an endpoint and action id from the delivery's status, and runs a second background task that
 * posts the form. Both tasks share one progress dialog field, and a confirmed success returns the
 * delivery with RESULT_OK.
 */
package com.talvifen.express.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.express.ui.dialog.AlertDialogHelper;
import com.talvifen.model.ExpressDelivery;
import com.talvifen.model.OperationResult;
import com.talvifen.model.ReasonItem;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

public class ExpressCancelActivity extends BaseActivity implements OnClickListener{

	private TextView mTvTitle;//标题
	
	private RelativeLayout mRlCancelReason;
	private TextView mTvCancelReason;
	private EditText mEtDeliveryRemark;
	private Button mBtnSubmit;
	
	/**
	 * Kept as a field so the item listener inside the list dialog can dismiss the dialog that
	 * opened it.
	 */
	private Dialog dialog;
	
	/**
	 * Created empty in loadIntentData and filled only by ReasonsLoadTask, so until reasons arrive
	 * the reason row opens nothing.
	 */
	private ArrayList<ReasonItem> mReasons;
	/**
	 * Set only when the user picks an item from the dialog; submit reads its reasonId.
	 */
	private ReasonItem mReason;
	
	private ExpressDelivery mDelivery;
	
	private String mFlag;//intent传入的action，表示取消的是投递(SEND_EXPRESS)还是取件(COLLECTION_EXPRESS)
	private String flag;//请求取消理由时的参数，值为1或者2，后台据此判断请求collection还是send的取消理由
	
	/**
	 * Shared by both tasks; each passes the current value to AppUtils.showProgressDialogById and
	 * stores what it returns.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_express_cancel);
		
		// Must run before loadCancelReasons, because the task reads flag and its completion writes
		// into the mReasons list created here.
		loadIntentData();
		
		initViews();
		
		loadCancelReasons();
	}

	/**
	取出传进来的意图当中的快递
	*/
	private void loadIntentData() {
		mDelivery = (ExpressDelivery)getIntent().getSerializableExtra("delivery");
		// The list object is created once here; later loads only clear and refill it, so the
		// reference used by onClick stays the same.
		mReasons = new ArrayList<ReasonItem>();
		mFlag = getIntent().getAction();
		// For example, action "SEND_EXPRESS" gives flag "1", which becomes the query parameter of
		// the reasons request.
		if("SEND_EXPRESS".equals(mFlag)){
			//SEND_EXPRESS这个action来表示取消的是投递
			flag = "1";
		}else if("COLLECTION_EXPRESS".equals(mFlag)){
			//COLLECTION_EXPRESS这个action来表示取消的是取件
			flag = "2";
		}
	}
	
	/**
	初始化界面
	*/
	private void initViews() {
	
		//初始化标题栏
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getResources().getString(R.string.cancel));
		
		mRlCancelReason = (RelativeLayout) findViewById(R.id.rl_cancel_reason);
		mRlCancelReason.setOnClickListener(this);
		mTvCancelReason = (TextView) findViewById(R.id.tv_cancel_reason);
		mEtDeliveryRemark = (EditText) findViewById(R.id.et_delivery_remark);
		mBtnSubmit = (Button) findViewById(R.id.btn_submit);
		mBtnSubmit.setOnClickListener(this);
	}

	/**
	加载取消理由
	*/
	private void loadCancelReasons() {
		ReasonsLoadTask task = new ReasonsLoadTask();
		task.execute();
	}
	
	@Override
	public void onClick(View v) {
		if(v == mRlCancelReason){
			// Before reasons have loaded, or if loading failed, tapping the row does nothing.
			if(mReasons!=null && mReasons.size()>0){
				
				dialog = AlertDialogHelper.showListDialog(this, 
						new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								if(dialog!=null){
									dialog.dismiss();
								}
								// The position indexes mReasons, the same list handed to the
								// dialog, so the picked row and the stored item match.
								mReason = mReasons.get(position);
								mTvCancelReason.setText(mReason.reasonStr);
							}
						}, mReasons, R.string.choose_cancel_reasons);
			}
		}else if(v == mBtnSubmit){
			
			// Emptiness is judged from the shown reason text, which the dialog's item listener
			// fills when a reason is picked.
			if(AppUtils.isEmpty(mTvCancelReason.getText().toString().trim())){
				//如果没有选择取消原因
				Toast.makeText(this, "取消原因不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Rejects a picked reason that carries no id, since the id is what the server
			// receives.
			if(AppUtils.isEmpty(mReason.reasonId)){
				Toast.makeText(this, "取消原因不正常", Toast.LENGTH_SHORT).show();
				return;
			}
			
			String action = null;
			String actionId = null;
			// The endpoint comes from the delivery's status, not the intent action: status 0 gives
			// "SEND_EXPRESS" with actionId "2", and any other status gives "COLLECTION_EXPRESS"
			// with actionId "3".
			if(mDelivery.getDeliveryStatus()==0){
				actionId = "2";
				action = "SEND_EXPRESS";
			}else{
				actionId = "3";
				action = "COLLECTION_EXPRESS";
			}
			
			SharedPreferences mPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
			// The login id comes from the "user_info" preferences; if it is missing, an empty
			// string is sent.
			String loginId = mPreferences.getString("userId", "");
			CancelOrderTask cot = new CancelOrderTask(action, mDelivery.getDeliveryId(), actionId, loginId, mReason.reasonId, mEtDeliveryRemark.getText().toString().trim());
			cot.execute();
			
		}
	}
	
	/**
	后退事件
	*/
	public void onBtnBackClicked(View v) {
		finish();
	}
	
	
	/**
	该类用于  向后台请求取消理由
	该类因为flag的不同可以请求到不同的取消理由
	*/
	private class ReasonsLoadTask extends AsyncTask<Void, Void, ArrayList<ReasonItem>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(ExpressCancelActivity.this, R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}

		@Override
		protected ArrayList<ReasonItem> doInBackground(Void... params) {
			
			// Stays null when any of the caught exceptions occurs, and onPostExecute then leaves
			// the reason list unchanged.
			ArrayList<ReasonItem> reasons = null;
			
			try {
				XmlParseTool parser = new XmlParseTool();
				String url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/getCancelOrderReason?flag=" + flag; 
				InputStream in = XmlParseTool.openUrlStream(url, false);
				// The inner finally closes the stream even when parsing throws; the exception
				// still reaches the outer catches.
				try {
					reasons = parser.parseExpressReasons(in);
				} finally {
					if (in != null) in.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return reasons;
		}

		@Override
		protected void onPostExecute(ArrayList<ReasonItem> reasons) {
			super.onPostExecute(reasons);

			if(mProgressDialog!=null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			
			// The list is replaced only when the reply is non-empty and its first item has an id;
			// otherwise the previous contents stay, which are empty on the first load.
			if(reasons!=null && reasons.size()>0 
					&& reasons.get(0)!=null && reasons.get(0).reasonId!=null){
				
				mReasons.clear();
				mReasons.addAll(reasons);
			}
		}
	}
	
	/**
	该类用于  向后台提交取消订单
	*/
	public class CancelOrderTask extends AsyncTask<Void, Void, OperationResult>{

		/**
		 * Shadows the activity's mFlag; it holds the action chosen from the delivery status in
		 * onClick, not the intent action.
		 */
		private String mFlag;
		private String expressId;
		private String actionId;
		private String loginId;
		private String cancelReasonId;
		private String remark;
		
		public CancelOrderTask(String flag,String expressId,String actionId,String loginId,String cancelReasonId, String remark){
			mFlag = flag;
			this.expressId = expressId;
			this.actionId = actionId;
			this.loginId = loginId;
			this.cancelReasonId = cancelReasonId;
			this.remark = remark;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(ExpressCancelActivity.this, R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}

		@Override
		protected OperationResult doInBackground(Void... params) {
			// On any caught exception this returns null. onPostExecute then dismisses the
			// progress dialog and shows a failure message.
			OperationResult result = null;
			try {
				String url = null;
				// The action string selects one of the two update endpoints; the same form fields
				// are posted to either.
				if("SEND_EXPRESS".equals(mFlag)) {
					url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/updateUnpostExpressOrderStatusOfExpressId";
				} else if("COLLECTION_EXPRESS".equals(mFlag)) {
					url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/updateUntakeExpressOrderStatusOfExpressId";
				}
				
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("expressId", expressId);
				requestParams.put("actionId", actionId);
				requestParams.put("loginId", loginId);
				requestParams.put("cancelReasonId", cancelReasonId);
				requestParams.put("remark", remark);
				XmlParseTool parser = new XmlParseTool();
				InputStream in = parser.postFormTimed(url, requestParams, -1);
				result = parser.parseListResult(in);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final OperationResult result) {
			super.onPostExecute(result);

			if(mProgressDialog!=null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			
			if(result!=null){
				
				String msg = null;
				// Result 0 means success and 1 means failure, with the server's errMsg appended to
				// the message.
				if(result.result == 0){
					msg = "提交成功";
				}else if(result.result == 1){
					msg = "提交失败：" + result.errMsg;
				}
				
				// The text dialog is shown for both outcomes, but only confirming a success sets a
				// result and closes the screen.
				AlertDialogHelper.showTextDialog(ExpressCancelActivity.this, new AlertDialogHelper.ConfirmListener(){
					@Override
					public void onPositiveButtonClick() {
						
						if(result.result == 0){
							Intent intent = new Intent();
							// The caller receives the same delivery object back under
							// "EXPRESS_ORDER".
							intent.putExtra("EXPRESS_ORDER", mDelivery);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}, msg);
			}else{
				// A null result means the request or parse ended in one of the caught exceptions.
				Toast.makeText(ExpressCancelActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
