/*
 * Screen for entering an outgoing parcel: it binds the form views once in onCreate, routes every
 * click through onClick, fills the three pick-list fields through a shared list dialog, and checks
 * the form before handing it to submitDelivery. The boolean from the launching intent is read
 * before the views are set up, because initViews uses it to decide whether the delivery-type row
 * can be tapped. The dialog field holds the list dialog most recently opened, so that its item
 * callback can close it.
 */
package com.talvifen.express.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.express.ui.dialog.AlertDialogHelper;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

/**
 * 发送快件
 *
 */
public class NewExpressSendActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTitleBar;
	private RelativeLayout mRlChooseBan;
	private TextView mTvChooseBan;
	private TextView mTvDeliveryNo;
	private EditText mEtDeliveryNo;
	private TextView mTvDeliveryType;
	private ImageView mIvDeliveryType;
	private RelativeLayout mRlDeliveryType;
	private Button mBtnQueryUser;
	private EditText mEtHouseHoldPhone;
	private TextView mTvHouseName;
	private RelativeLayout mRlHouseHoldName;
	private LinearLayout mLlSendDeliveryLayout;
	private RelativeLayout mRlThingType;
	private TextView mTvThingType;
	private EditText mEtDeliveryWeight;
	private RelativeLayout mRlPayType;
	private TextView mTvPayType;
	private EditText mEtPayMoney;
	private EditText mEtDeliveryRemark;
	private Button mBtnSubmit;
	private Dialog dialog;
	/**
	 * Set from the intent extra isComeFromScan, false when the extra is absent; when true, the
	 * delivery-type row gets no click listener and its arrow icon is hidden.
	 */
	private boolean mComeFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_delivery);
		// Must run before initViews, which reads mComeFrom.
		initExtras();
		initViews();
		initListeners();
	}

	private void initExtras() {
		Intent intent = getIntent();
		mComeFrom = intent.getBooleanExtra("isComeFromScan", false);
	}

	private void initViews() {
		mTitleBar = (TextView) findViewById(R.id.tvTitle);
		mTitleBar.setText("新寄件");
		
		mRlChooseBan = (RelativeLayout) findViewById(R.id.rl_choose_ban);
		mRlChooseBan.setOnClickListener(this);
		mTvChooseBan = (TextView) findViewById(R.id.tv_choose_ban);
		
		mTvDeliveryNo = (TextView) findViewById(R.id.tv_deliveryNo);
		mEtDeliveryNo = (EditText) findViewById(R.id.et_deliveryNo);
		
		mTvDeliveryType = (TextView) findViewById(R.id.tv_deliveryType);
		mIvDeliveryType = (ImageView) findViewById(R.id.iv_deliveryType);
		mRlDeliveryType = (RelativeLayout) findViewById(R.id.rl_deliveryType);
		
		// In the scan case the number field and its label keep the visibility the layout gives
		// them; only the manual case forces the editable number field visible and the read-only
		// label hidden, and only then can the delivery type be picked.
		if (mComeFrom) {
			mIvDeliveryType.setVisibility(View.GONE);
		} else {
			mEtDeliveryNo.setVisibility(View.VISIBLE);
			mTvDeliveryNo.setVisibility(View.GONE);
			mIvDeliveryType.setVisibility(View.VISIBLE);
			mRlDeliveryType.setOnClickListener(this);
		}
		
		mEtHouseHoldPhone = (EditText) findViewById(R.id.et_houseHoldPhone);
		mBtnQueryUser = (Button) findViewById(R.id.btn_query_user);
		mBtnQueryUser.setOnClickListener(this);
		
		mTvHouseName = (TextView) findViewById(R.id.tv_houseHoldName);
		mRlHouseHoldName = (RelativeLayout) findViewById(R.id.rl_houseHoldName);
		mRlHouseHoldName.setOnClickListener(this);
		
		mLlSendDeliveryLayout = (LinearLayout) findViewById(R.id.ll_send_delivery_layout);
		mLlSendDeliveryLayout.setVisibility(View.VISIBLE);
		mRlThingType = (RelativeLayout) findViewById(R.id.rl_thingType);
		mRlThingType.setOnClickListener(this);
		mTvThingType = (TextView) findViewById(R.id.tv_thingType);

		mEtDeliveryWeight = (EditText) findViewById(R.id.delivery_weight);
		mRlPayType = (RelativeLayout) findViewById(R.id.rl_payType);
		mRlPayType.setOnClickListener(this);
		mTvPayType = (TextView) findViewById(R.id.tv_payType);
		mEtPayMoney = (EditText) findViewById(R.id.et_pay_money);
		mEtDeliveryRemark = (EditText) findViewById(R.id.et_delivery_remark);
		
		mBtnSubmit = (Button) findViewById(R.id.btn_submit);
		mBtnSubmit.setOnClickListener(this);
	}

	private void initListeners() {
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference, so each branch fires only for the exact view bound in
		// initViews; a click from any other view does nothing.
		if (v == mBtnQueryUser) {
			Toast.makeText(this, "查询用户信息", Toast.LENGTH_SHORT).show();
		} else if (v == mRlChooseBan) {
			Toast.makeText(this, "弹出选择让楼栋对话框", Toast.LENGTH_SHORT).show();
		} else if (v == mRlDeliveryType) {
			// The list order is the order shown in the dialog; showChoiceDialog copies the chosen
			// string into mTvDeliveryType.
			ArrayList<String> list = new ArrayList<String>();
			list.add("中通快递");
			list.add("申通快递");
			list.add("园通快递");
			list.add("韵达快递");
			list.add("顺丰快递");
			list.add("全峰快递");
			list.add("EMS宅急送");
			showChoiceDialog(list, R.string.please_choose_delivery_type,
					mTvDeliveryType);
		} else if (v == mRlHouseHoldName) {
			Toast.makeText(this, "选择业主姓名", Toast.LENGTH_SHORT).show();
		} else if (v == mRlThingType) {
			ArrayList<String> list = new ArrayList<String>();
			list.add("文件");
			list.add("食品");
			list.add("服装");
			list.add("生鲜");
			list.add("电子器材");
			list.add("大件商品");
			list.add("体育器材");
			list.add("贵重器材");
			showChoiceDialog(list, R.string.please_choose_thing_type,
					mTvThingType);
		} else if (v == mRlPayType) {
			ArrayList<String> list = new ArrayList<String>();
			list.add("寄付");
			list.add("到付");
			showChoiceDialog(list, R.string.please_choose_payment_type,
					mTvPayType);
		} else if (v == mBtnSubmit) {
			// Values are trimmed before checking, so a field holding only spaces reaches isEmpty
			// as an empty string. The delivery number and the remark are not read here.
			String houseHoldPhone = mEtHouseHoldPhone.getText().toString().trim();
			String houseHoldName = mTvHouseName.getText().toString().trim();
			String chooseBan = mTvChooseBan.getText().toString().trim();
			String thingType = mTvThingType.getText().toString().trim();
			String deliveryWeight = mEtDeliveryWeight.getText().toString().trim();
			String payType = mTvPayType.getText().toString().trim();
			String payMoney = mEtPayMoney.getText().toString().trim();
			
			// Checks run in a fixed order and stop at the first empty value, so one click shows at
			// most one toast; for example, with the phone filled but no household name chosen,
			// only the name prompt appears. submitDelivery is reached only when all seven values
			// pass isEmpty.
			if (AppUtils.isEmpty(houseHoldPhone)) {
				Toast.makeText(this, "请输入业户手机号码", Toast.LENGTH_SHORT).show();
			} else if (AppUtils.isEmpty(houseHoldName)) {
				Toast.makeText(this, "请选择业户姓名", Toast.LENGTH_SHORT).show();
			} else if (AppUtils.isEmpty(chooseBan)) {
				Toast.makeText(this, "请选择业户房源地址", Toast.LENGTH_SHORT).show();
			} else if (AppUtils.isEmpty(thingType)) {
				Toast.makeText(this, "请选择物品类型", Toast.LENGTH_SHORT).show();
			} else if (AppUtils.isEmpty(deliveryWeight)) {
				Toast.makeText(this, "请填写物品重量", Toast.LENGTH_SHORT).show();
			} else if (AppUtils.isEmpty(payType)) {
				Toast.makeText(this, "请选择付款方式", Toast.LENGTH_SHORT).show();
			} else if (AppUtils.isEmpty(payMoney)) {
				Toast.makeText(this, "请填写费用金额", Toast.LENGTH_SHORT).show();
			} else {
				submitDelivery(houseHoldPhone, houseHoldName, chooseBan,
						thingType, deliveryWeight, payType, payMoney);
			}
		}
	}

	/**
	 * Opens the shared list dialog, titled by the given string resource, and writes the tapped
	 * entry into target. The returned dialog is kept in the field so the item callback can close
	 * it, because the helper does not dismiss the dialog on an item click.
	 */
	private void showChoiceDialog(final ArrayList<String> list, int title,
			final TextView target) {
		dialog = AlertDialogHelper.showListDialog(this,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position indexes the same list the adapter displays, so the text written
						// matches the tapped row.
						target.setText(list.get(position));
						// The field is read at click time, after the assignment has finished, so
						// it holds the most recently opened list dialog.
						if (dialog != null)
							dialog.dismiss();
					}
				}, list, title);
	}

	/**
	 * Receives the checked values; houseAddress carries the building text from mTvChooseBan and
	 * goodType the chosen thing type.
	 */
	private void submitDelivery(String housePhone, String houseName,
			String houseAddress, String goodType, String goodWeight,
			String payType, String payMoney) {
	}

	/**
	 * Finishes the activity without saving any entered data.
	 */
	public void onBtnBackClicked(View view) {
		this.finish();
	}

}
