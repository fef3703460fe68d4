/*
 * Shows a scrollable list of express deliveries for collection, filled at start-up with 100
 * generated entries. onCreate sets the layout, then wires the title bar and list view, then builds
 * the data and attaches the adapter. initData must run after initViews because it sets the adapter
 * on the list view found there. The inner adapter binds each entry to a recycled row, shows or
 * hides the action buttons by delivery status, and opens the detail or cancel screen for a result.
 */
package com.talvifen.express.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.model.ExpressDelivery;
import com.talvifen.pn.R;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

public class ExpressCollectionListActivity extends BaseActivity implements
View.OnClickListener {
	/**
	 * The same list instance is passed to the adapter's superclass, and getView reads entries from
	 * it by position.
	 */
	private ArrayList<ExpressDelivery> mDatas;
	private ListView mContentListView;
	private TitleBar mTitleBar;
	private LinearLayout mLlTitleLayout, title_layout;
	private DeliveryListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_collection_list);
		initState();
		initViews();
		initData();
	}
	private void initState() {
	}

	/**
	 * Math.random() lies in [0,1), so the product lies in [0,9000) and the sum in [1000,10000);
	 * the cast truncates, giving a value from 1000 to 9999.
	 */
	public int generateRandomCode(){
		return (int)(Math.random()*9000+1000);
	}

	private void initViews() {
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		if (mTitleBar != null) {
			mTitleBar.setTitle(R.string.express_collection);
		}
		// titleImage and title_layout are used without null checks, so the layout must contain
		// these ids or initViews throws.
		ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
		titleImage.setVisibility(View.VISIBLE);
		title_layout = (LinearLayout) findViewById(R.id.title_layout);
		title_layout.setOnClickListener(this);
		// This looks up the same id as title_layout, so both fields hold one view, and onClick's
		// comparison against mLlTitleLayout matches taps on it.
		mLlTitleLayout = (LinearLayout) findViewById(R.id.title_layout);
		mLlTitleLayout.setOnClickListener(this);
		((Button) findViewById(R.id.btnRight)).setBackgroundDrawable(  
				getResources().getDrawable(R.drawable.about_image));
		mContentListView = (ListView) findViewById(R.id.contentListView);
	}

	private void initData() {
		mDatas = new ArrayList<ExpressDelivery>();
		// Each entry gets its name and phone suffix from generateRandomCode; the delivery number
		// is a code times 99, so it ranges from 99000 (1000*99) to 989901 (9999*99).
		for (int i = 0; i < 100; i++) {
			ExpressDelivery expressDelivery = new ExpressDelivery();
			expressDelivery.setHouseHoldName("张"+generateRandomCode());
			expressDelivery.setHouseHoldPhoneNum("1827778"+generateRandomCode());
			expressDelivery.setDeliveryType("顺丰快递");
			expressDelivery.setDeliveryNo(String.valueOf(generateRandomCode()*99));
			//待寄件-0，已寄件-1，待收件-2，已收件-3
			expressDelivery.setDeliveryStatus((int)(Math.random()*2d+2));
			mDatas.add(expressDelivery);
		}
		// The adapter is built only after the list is filled.
		mAdapter = new DeliveryListAdapter(mDatas);
		mContentListView.setAdapter(mAdapter);
	}

	public void onBtnRightClicked(View view) {
	}
	/**
	 * The cancel and detail screens are both started with request code 0, and their results are
	 * only passed on to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View v) {
		if(v == mLlTitleLayout){
		}
	}
	private class DeliveryListAdapter extends com.talvifen.express.ui.dialog.DeliveryListAdapter{


		public DeliveryListAdapter(ArrayList<ExpressDelivery> deliveryList) {
			super(deliveryList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated and its child views are looked up once and stored as the row's
			// tag; a recycled convertView reuses that holder.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(ExpressCollectionListActivity.this,
						R.layout.delivery_item, null);
				holder.ll_delivery_item = (LinearLayout) convertView.findViewById(R.id.ll_delivery_item);
				holder.tv_delivery_status = (TextView) convertView
						.findViewById(R.id.tv_delivery_status);
				holder.tv_delivery_time = (TextView) convertView
						.findViewById(R.id.tv_delivery_time);
				holder.tv_houseHoldName = (TextView) convertView
						.findViewById(R.id.tv_houseHoldName);
				holder.tv_houseHoldPhoneNum =(TextView) convertView
						.findViewById(R.id.tv_houseHoldPhoneNum);
				holder.tv_deliveryType = (TextView) convertView
						.findViewById(R.id.tv_deliveryType);
				holder.tv_deliveryNo = (TextView) convertView
						.findViewById(R.id.tv_deliveryNo);
				holder.btn_collectOrSend = (Button) convertView.findViewById(R.id.btn_collectOrSend);
				holder.btn_cancel = (Button) convertView.findViewById(R.id.btn_cancel);
				holder.btn_opearte = (Button) convertView.findViewById(R.id.btn_opearte);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// delivery is final so the click listeners below capture the entry for this position.
			// The listeners are set again on every bind because a recycled row would otherwise
			// keep the previous entry's handlers.
			final ExpressDelivery delivery = mDatas.get(position);
			// Status 0 shows both buttons, 1 and 3 hide both, and 2 shows only the collect/send
			// button. Any other value leaves the buttons as the recycled row had them.
			switch (delivery.getDeliveryStatus()) {
			case 0:
				holder.tv_delivery_status.setText("待寄件");
				holder.btn_collectOrSend.setVisibility(View.VISIBLE);
				holder.btn_cancel.setVisibility(View.VISIBLE);
				holder.btn_collectOrSend.setText(AppUtils.getResString(getApplicationContext(),R.string.send_delivery));
				holder.btn_collectOrSend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(ExpressCollectionListActivity.this, "待寄件", Toast.LENGTH_SHORT).show();
					}
				});
				holder.btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ExpressCollectionListActivity.this, ExpressCancelActivity.class);
						startActivityForResult(intent,0);
					}
				});
				break;
				//待寄件-0，已寄件-1，待收件-2，已收件-3
			case 1:
				holder.tv_delivery_status.setText("已寄件");
				holder.btn_cancel.setVisibility(View.GONE);
				holder.btn_collectOrSend.setVisibility(View.GONE);
				break;
				//待寄件-0，已寄件-1，待收件-2，已收件-3
			case 2:
				holder.tv_delivery_status.setText("待收件");
				holder.btn_cancel.setVisibility(View.GONE);
				holder.btn_collectOrSend.setVisibility(View.VISIBLE);
				holder.btn_collectOrSend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Toast.makeText(ExpressCollectionListActivity.this, "待收件", Toast.LENGTH_SHORT).show();
					}
				});
				break;
				//待寄件-0，已寄件-1，待收件-2，已收件-3
			case 3:
				holder.tv_delivery_status.setText("已收件");
				holder.btn_cancel.setVisibility(View.GONE);
				holder.btn_collectOrSend.setVisibility(View.GONE);
				break;

			default:
				break;
			}

			holder.tv_delivery_time.setText("2015/09/17 12:20:00");
			holder.tv_houseHoldName.setText(delivery.getHouseHoldName());
			holder.tv_houseHoldPhoneNum.setText(delivery.getHouseHoldPhoneNum());
			holder.tv_deliveryType.setText(delivery.getDeliveryType());
			holder.tv_deliveryNo.setText(delivery.getDeliveryNo());
			// A row tap opens the detail screen with isSend false. isFinished is added only for
			// status 2 (false) and status 3 (true), so other statuses carry no such extra.
			holder.ll_delivery_item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ExpressCollectionListActivity.this,ExpressTaskDetailActivity.class);
					intent.putExtra("isSend", false);
					if(delivery.getDeliveryStatus() == 2){
						intent.putExtra("isFinished", false);
					}else if(delivery.getDeliveryStatus() == 3){
						intent.putExtra("isFinished", true);
					}
					intent.putExtra("delivery", delivery);
					startActivityForResult(intent, 0);
				}
			});

			return convertView;
		}
		/**
		 * Caches a row's child views so findViewById runs only when that row is first inflated.
		 */
		class ViewHolder{
			public LinearLayout ll_delivery_item;
			public TextView tv_delivery_status,tv_delivery_time,
			tv_houseHoldName,tv_houseHoldPhoneNum,
			tv_deliveryType,tv_deliveryNo;
			public Button btn_collectOrSend,btn_cancel,btn_opearte;
		}

	}
}
