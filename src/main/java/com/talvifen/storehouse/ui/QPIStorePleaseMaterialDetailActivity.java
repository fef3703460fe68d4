/*
 * Shows one material request record passed in the "storeGoodInfor" extra. The goods string is
 * split into "id:value" entries, and each entry becomes a row showing the name looked up from the
 * provider plus its value. The record's other text fields fill fixed views. Depending on the
 * status, an add button may be shown that opens QPIStoreGoodsListActivity for result; an OK from
 * it closes this screen with OK. Tapping the repair order row opens StoreOrderDetailActivity with
 * the record's task id.
 */
package com.talvifen.storehouse.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

/**
 * 请料单详情界面
 *
 */
public class QPIStorePleaseMaterialDetailActivity extends BaseFlingActivity implements View.OnClickListener{
	
	/**
	 * Request code for the goods list screen, checked in onActivityResult.
	 */
	private static final int MATERIAL_DETAIL_REQUEST = 7;
	private TextView tvTitle = null;
	private Button tnTextRight = null;
	private TextView otherMaterial = null;
	private TextView repairOrderNo = null;
	private TextView submitTime = null;
	private TextView orderState = null;
	private TextView remark = null;
	private LinearLayout repairOrderLayout = null;
	private LinearLayout storeFormLayout = null;
	private LayoutInflater layoutInflater = null;
	private StoreGoodInfor goodInfor = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_please_material_detail_layout);
		goodInfor = getIntent().getParcelableExtra("storeGoodInfor");
		// Runs after goodInfor is read, because initViews chooses button visibility from its
		// status.
		initViews();
		if(goodInfor != null){
			String goodInfors = goodInfor.getGoodsInfor();
			if(!AppUtils.isEmpty(goodInfors)){
				// For a goods string like "g1:3,g2:5", two rows are added showing the names found
				// for g1 and g2, followed by 3 and 5. Each entry needs a colon, or value[1]
				// throws.
				String [] infor = goodInfors.split(",");
				for(String info : infor){
					String [] value = info.split(":");
					// Runs one provider query on the main thread per entry. It returns null when
					// no good matches, and string concatenation then shows the text "null".
					String goodName = getGoodName(value[0]);
					// Inflated with no parent and attached by addView, so rows appear in
					// goods-string order.
					ShowTextLayout mTextLayout = (ShowTextLayout) layoutInflater.inflate(R.layout.store_material_text_layout, null);
					mTextLayout.showNormalItem(goodName + "：", value[1]);
					storeFormLayout.addView(mTextLayout);
				}
			}
			otherMaterial.setText(goodInfor.getOtherGoods());
			repairOrderNo.setText(goodInfor.getOddNumber());
			remark.setText(goodInfor.getComments());
			submitTime.setText(goodInfor.getSubmitTime());
			orderState.setText(goodInfor.getOddStatus());
		}
	}
	
	private void initViews(){
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.store_material_detail_text);
		Button rightButton = (Button) findViewById(R.id.btnRight);
		tnTextRight = (Button) findViewById(R.id.btnTextRight);
		if(goodInfor != null){
			String oddStatus = goodInfor.getOddStatus();
			// The status is compared with the localized "finished" string. A finished record keeps
			// the right button space and gets no add button. Any other status hides the right
			// button and shows the text button with this activity as its listener.
			if(getResources().getString(R.string.finished_text).equals(oddStatus)){
				rightButton.setVisibility(View.INVISIBLE);
			}else {
				rightButton.setVisibility(View.GONE);
				tnTextRight.setVisibility(View.VISIBLE);
				tnTextRight.setText(R.string.store_add_text);
				tnTextRight.setOnClickListener(this);
			}
		}
		otherMaterial = (TextView) findViewById(R.id.store_other_material_content);
		repairOrderNo = (TextView) findViewById(R.id.store_repair_odd_content);
		remark = (TextView) findViewById(R.id.store_remark_content);
		submitTime = (TextView) findViewById(R.id.store_submit_time);
		orderState = (TextView) findViewById(R.id.store_material_state);
		layoutInflater = getLayoutInflater();
		storeFormLayout = (LinearLayout) findViewById(R.id.store_form_layout);
		repairOrderLayout = (LinearLayout) findViewById(R.id.store_repair_odd_layout);
		// This listener is set regardless of status. onClick reads goodInfor, so it must be
		// non-null when the row is tapped.
		repairOrderLayout.setOnClickListener(this);
	}
	
	/**
	 * 返回事件
	 * 
	 * @param pView
	 */
	public void onBtnBackClicked(View pView) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		// Identifies the clicked view by reference against the stored views.
		if(v == repairOrderLayout){
			Intent intent = new Intent(this, StoreOrderDetailActivity.class);
			intent.putExtra("orderid", goodInfor.getTaskId());
			startActivity(intent);
		}else if (v == tnTextRight) {
			Intent intent = new Intent(this, QPIStoreGoodsListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("goodinfor", goodInfor);
			bundle.putString("storeId", goodInfor.getStoreId());
			bundle.putString("projectId", goodInfor.getProjectId());
			intent.putExtras(bundle);
			// The full record plus its store and project ids go to the goods list screen. Its
			// result is handled in onActivityResult.
			startActivityForResult(intent , MATERIAL_DETAIL_REQUEST);
		}
	}
	
	/**
	 * Looks up the goodName of the first row whose goodId matches, or returns null when there is
	 * none. The cursor is closed in both cases.
	 */
	private String getGoodName(String goodid){
		String goodName = null;
		ContentResolver resolver = getContentResolver();
		
		StringBuilder where = new StringBuilder();
		where.append("goodId").append(" = ?");
		
		Cursor cursor = resolver.query(QPIPhoneProvider.STORE_INVENTORY_GOOD_URI, null, where.toString(), new String[]{goodid}, null);
		// The count check keeps moveToFirst and getString from running on an empty cursor.
		if(cursor != null && cursor.getCount() != 0){
			cursor.moveToFirst();
			goodName = cursor.getString(cursor.getColumnIndex("goodName"));
		}
		if(cursor != null){
			cursor.close();
		}
		
		return goodName;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only an OK from the goods list request closes this screen. It returns OK without
			// data to its own caller.
			if(Activity.RESULT_OK == resultCode && MATERIAL_DETAIL_REQUEST == requestCode){
				setResult(Activity.RESULT_OK);
				finish();
			}
	}
}
