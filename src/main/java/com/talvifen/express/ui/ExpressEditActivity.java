/*
 * Lets the user change the courier type and delivery number of one order and submit the change to
 * a server. onCreate first reads the order passed under "delivery" and registers a broadcast
 * receiver, then fills the views from that order, so the order must be present before initViews
 * runs. Tapping the type row asks ExpressDataLoader for the available types, and the receiver gets
 * them back as a broadcast and offers them in a list dialog. Submitting validates the inputs and
 * runs EditExpressTask, which posts the form off the UI thread and, on success, returns the
 * updated order to the caller.
 */
package com.talvifen.express.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.express.ui.dialog.AlertDialogHelper;
import com.talvifen.express.ui.dialog.ExpressDataLoader;
import com.talvifen.model.Express;
import com.talvifen.model.ExpressDelivery;
import com.talvifen.model.OperationResult;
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

/**
 *			修改订单页面	
 */
public class ExpressEditActivity extends BaseActivity implements
View.OnClickListener {
	private TextView tvTitle;
	private TextView tv_houseHoldName,tv_houseHoldPhone,
	tv_deliveryType,tv_ban_location;
	private Button btn_submit;
	private EditText et_deliveryNo;
	private ArrayList<Express> expressTypeList;
	private RelativeLayout rl_deliveryType;
	/**
	 * Stays null until a type is picked from the list dialog, and submitEdit then falls back to
	 * the order's existing type.
	 */
	private Express mExpressType;
	private String deliveryType,deliveryNo,projectId;
	private ExpressDelivery mDelivery;
	/**
	 * Shared by type loading and submitting: both show it, and the receiver or onPostExecute
	 * dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	private ExpressTypeReceiver receiver;
	private Dialog dialog;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_edit);
		initIntentData();
		initViews();
		initListeners();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in initIntentData; setting the field to null stops a
		// second unregister.
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void initIntentData() {
		mDelivery = (ExpressDelivery) getIntent().getSerializableExtra(
				"delivery");
		// An empty string is used when no project id is stored.
		projectId = getSharedPreferences("user_info", Context.MODE_PRIVATE)
				.getString("projectId", "");
		// The receiver listens for REFREASH_EXPRESS_DATA broadcasts, which carry the type list,
		// and stays registered until onDestroy.
		receiver = new ExpressTypeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("REFREASH_EXPRESS_DATA");
		registerReceiver(receiver, filter);
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.edit);
		tv_houseHoldName = (TextView) findViewById(R.id.tv_houseHoldName);
		tv_houseHoldPhone = (TextView) findViewById(R.id.tv_houseHoldPhone);
		tv_ban_location = (TextView) findViewById(R.id.tv_ban_location);
		et_deliveryNo = (EditText) findViewById(R.id.et_deliveryNo);
		tv_deliveryType = (TextView) findViewById(R.id.tv_deliveryType);
		rl_deliveryType = (RelativeLayout) findViewById(R.id.rl_deliveryType);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		
		// mDelivery is used without a check, so starting this activity without a "delivery" extra
		// throws here. The location text is the project name directly followed by the building
		// number.
		tv_houseHoldName.setText(mDelivery.getHouseHoldName());
		tv_houseHoldPhone.setText(mDelivery.getHouseHoldPhoneNum());
		tv_ban_location.setText(mDelivery.getProjectName()+mDelivery.getBanNo());
		et_deliveryNo.setText(mDelivery.getDeliveryNo());
		tv_deliveryType.setText(mDelivery.getDeliveryName());
		rl_deliveryType.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
	}

	private void initListeners() {
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	public void onClick(View v){
		if(v == btn_submit){
			// The type is checked by its displayed text, so the type already shown from the order
			// passes without a new pick.
			if(AppUtils.isEmpty(tv_deliveryType.getText().toString().trim())){
				Toast.makeText(this, "快递类型不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// deliveryNo is kept in the field because submitEdit reads it from there.
			deliveryNo =et_deliveryNo.getText().toString().trim();
			if(AppUtils.isEmpty(deliveryNo)){
				Toast.makeText(this, "订单号不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			submitEdit();

		}else if(v==rl_deliveryType){
			ExpressDataLoader dataLoader = new ExpressDataLoader();
			if(mDelivery!=null&&!AppUtils.isEmpty(mDelivery.getProjectId())){
				// Flag "1" is sent for status 0 and "2" for any other status, the same rule
				// submitEdit uses. The progress dialog shown next is dismissed by
				// ExpressTypeReceiver when the types arrive.
				dataLoader.loadExpressTypes(mDelivery.getDeliveryStatus()==0?"1":"2",ExpressEditActivity.this);
				mProgressDialog = AppUtils.showProgressDialogById(ExpressEditActivity.this, 
						R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
			}else{
				Toast.makeText(this, "没有找到业主所属项目", Toast.LENGTH_SHORT).show();
			}
		}
	}
	private void submitEdit(){
		String flag =mDelivery.getDeliveryStatus()==0?"1":"2";
		String expressId = mDelivery.getDeliveryId();
		String loginId = getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("userId", "");
		// Sends the picked type's expressId, or the order's existing type code if nothing was
		// picked.
		String expressType = mExpressType==null ? mDelivery.getDeliveryType():mExpressType.expressId;
		new EditExpressTask(flag,expressId,loginId,deliveryNo,expressType).execute();
	}
	private class ExpressTypeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The progress dialog is dismissed for any broadcast with this action, but the list is
			// read only when FLAG is "XPRESS_TYPE". A missing or empty list gives a toast instead
			// of a dialog.
			String flag = intent.getStringExtra("FLAG");
			if ("REFREASH_EXPRESS_DATA".equals(intent.getAction())) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if ("XPRESS_TYPE".equals(flag)) {
					expressTypeList = (ArrayList<Express>) intent
							.getSerializableExtra("EXPRESS_DATA");
					if(expressTypeList!=null&&expressTypeList.size()>0){
						
						dialog = AlertDialogHelper.showListDialog(ExpressEditActivity.this,new AdapterView.OnItemClickListener() {
							//显示单个项目的配送方列表
					

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								if(dialog!=null){
									dialog.dismiss();
								}
								// position indexes expressTypeList, the same list the dialog was
								// built from.
								mExpressType =expressTypeList.get(position);
								tv_deliveryType.setText(mExpressType.expressName);
							}
						}, expressTypeList, R.string.please_choose_delivery_type);
					}else{
						Toast.makeText(ExpressEditActivity.this, "此项目没有关联配送类型", Toast.LENGTH_SHORT).show();
					}
				}

			}

		}
	}
	
	public class EditExpressTask extends AsyncTask<Void, Void, OperationResult> {
		/**
		 * These values are fixed when submit is tapped, so later edits on screen do not change the
		 * request.
		 */
		private String mFlag,expressId,loginId,expressNo,expressType;

		public EditExpressTask(String flag, String expressId, String loginId,
				String expressNo, String expressType) {
			this.mFlag = flag;
			this.expressId = expressId;
			this.loginId = loginId;
			this.expressNo = expressNo;
			this.expressType = expressType;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(
					ExpressEditActivity.this, R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false,
					mProgressDialog);
		}

		@Override
		protected OperationResult doInBackground(Void... params) {
			//flag较验未处理
			OperationResult result = null;
			try {
				String url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/editExpressOrder";
				// All five values are sent as form fields under these names.
				Map<String, String> params_post = new HashMap<String, String>();
				params_post.put("expressId", expressId);
				params_post.put("flag", mFlag);
				params_post.put("loginId", loginId);
				params_post.put("expressNo", expressNo);
				params_post.put("expressType", expressType);
				XmlParseTool xmlParseTool = new XmlParseTool();
				final InputStream xml = xmlParseTool.postFormTimed(url, params_post,
						-1);
				result = xmlParseTool.parseListResult(xml);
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
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Code 0 shows a success text and code 1 shows the server's errMsg; for any other code
			// the message stays null.
			if (result != null) {
				String pMessage= null;
				if(result.result==0){
					pMessage = "提交成功";
				}else if(result.result==1){
					pMessage = result.errMsg;
				}
				// 显示描述信息
				AlertDialogHelper.showTextDialog(ExpressEditActivity.this,
						new AlertDialogHelper.ConfirmListener() {

					@Override
					public void onPositiveButtonClick() {
						// Only on success is the order updated with the sent number, the type code
						// and the displayed type name, then returned under EXPRESS_ORDER with
						// RESULT_OK. On failure, confirming the dialog leaves the screen open for
						// another try.
						if(result.result==0){
							mDelivery.setDeliveryNo(expressNo);
							mDelivery.setDeliveryType(expressType);
							mDelivery.setDeliveryName(tv_deliveryType.getText().toString());
							Intent intent = new Intent();
							intent.putExtra("EXPRESS_ORDER", mDelivery);
							setResult(RESULT_OK,intent);
							finish();
						}
					}
				}, pMessage
						);

			} else {
				Toast.makeText(ExpressEditActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			}
		}

	}
}
