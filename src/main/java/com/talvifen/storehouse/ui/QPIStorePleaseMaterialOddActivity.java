/*
 * Shows the goods a user picked for a material request, one row per good with its requested count,
 * then sends the request to a server and records it in the local store-good-order provider.
 * onCreate reads the picked list, store id, project id and an optional existing order from the
 * intent. showGoodsList builds both the on-screen rows and the orderInfo string that the upload
 * sends. With no existing order, the user picks a repair order through StoreRepairListActivity,
 * whose result fills repairCode and repairOrderId. SubmitOddTask posts the form off the UI thread;
 * on the success code it inserts a new local order, or merges into the existing one, before
 * opening the record list and finishing.
 */
package com.talvifen.storehouse.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParserException;

public class QPIStorePleaseMaterialOddActivity extends BaseFlingActivity implements OnClickListener {

	private Context mContext;
	private TextView tvTitle = null;
	private ArrayList<StoreGoodInfor> selectedLists = null;
	private Button tnTextRight = null;
	private LinearLayout storeFormLayout = null;
	private LinearLayout repairOddLayout = null;
	private EditText otherMaterial = null;
	private EditText remarkContent = null;
	private TextView repairOddNum = null;
	private LayoutInflater layoutInflater = null;
	private String projectId = null;
	private String storeId = null;
	/**
	 * Sent to the server as taskid and stored locally as taskId; it comes from the existing order
	 * or from the repair-order picker's result.
	 */
	private String repairOrderId = null;
	/**
	 * Sent to the server as orderId, while the on-screen label supplies the local oddNumber.
	 */
	private String repairCode = null;
	/**
	 * Goods keyed by good id with their summed counts; showGoodsList fills it, and SubmitOddTask
	 * reads it again to build the local goodsInfo column.
	 */
	private Map<String,StoreGoodInfor> map = null;
	/**
	 * An existing order passed in by the caller; null means a new request, and that choice decides
	 * between insert and update after a successful submit.
	 */
	private StoreGoodInfor goodInfor = null;
	/**
	 * Grows one "goodId:count;" entry per distinct good, for example "A:2;B:1;", and is sent as
	 * sgInfor.
	 */
	private String orderInfo = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_please_material_odd_list_layout);
		
		mContext = this;
		
		Intent intent = getIntent();
		selectedLists = intent.getParcelableArrayListExtra("selectedList");
		storeId = intent.getStringExtra("storeId");
		projectId = intent.getStringExtra("projectId");
		goodInfor= (StoreGoodInfor) intent.getParcelableExtra("housegoodinfor");
		
		initViews();
		
		if (selectedLists != null) {
			showGoodsList(selectedLists);
		}
		
		// An existing order keeps its odd number and repair order, so the repair-order picker is wired
		// up only when no order was passed in.
		if(goodInfor != null){
			String oddNumber = goodInfor.getOddNumber();
			if(!AppUtils.isEmpty(oddNumber)){
				repairOddNum.setText(oddNumber);
			}
			repairCode = oddNumber;
			repairOrderId = goodInfor.getTaskId();

			repairOddLayout.setBackgroundResource(R.drawable.content_normal);
			
			String remark = goodInfor.getComments();
			if(!AppUtils.isEmpty(remark)){
				remarkContent.setText(remark);
			}
		}else {
			repairOddLayout.setOnClickListener(this);
		}

	}

	/**
	 * Must run before showGoodsList and the goodInfor block in onCreate, because those use the
	 * views and the inflater set here.
	 */
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(R.string.store_please_material_title);
		}

		// The btnRight button is hidden, and btnTextRight becomes the submit button handled in
		// onClick.
		Button left = (Button) findViewById(R.id.btnRight);
		left.setVisibility(View.GONE);
		
		tnTextRight = (Button) findViewById(R.id.btnTextRight);
		tnTextRight.setVisibility(View.VISIBLE);
		tnTextRight.setText(R.string.store_submit);
		tnTextRight.setOnClickListener(this);
		
		storeFormLayout = (LinearLayout) findViewById(R.id.store_form_layout);
		repairOddLayout = (LinearLayout) findViewById(R.id.store_repair_odd_layout);
		otherMaterial = (EditText) findViewById(R.id.store_other_material_content);
		repairOddNum = (TextView) findViewById(R.id.store_repair_odd_content);
		remarkContent = (EditText) findViewById(R.id.store_remark_content);
		
		layoutInflater=getLayoutInflater();
	}
	
	public void onBtnBackClicked(View v) {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		com.selnedor.util.AppUtils.hideKeyboard(this, this);
	}

	@Override
	public void onClick(View v) {

		// Request code 1 must match the check in onActivityResult, or the picked repair order is
		// ignored.
		if(v==repairOddLayout){
			Intent it = new Intent();
			it.putExtra("projectid", projectId);
			it.setClass(this, StoreRepairListActivity.class);
			startActivityForResult(it, 1);
		}else if (v==tnTextRight) {
			String orderNumber = repairOddNum.getText().toString();
			// While the label still shows the R.string.nothing text, no repair order has been
			// chosen, so submitting is refused with a toast.
			if(getResources().getString(R.string.nothing).equals(orderNumber)){
				Toast.makeText(this, getResources().getString(R.string.store_order_number), Toast.LENGTH_SHORT).show();
			}else {
				new SubmitOddTask().execute();
			}
		} 
	}
	
	/**
	 * Merges entries that share a good id, then inflates one row per distinct good into
	 * storeFormLayout and appends that good to orderInfo; it does nothing for a null or empty
	 * list.
	 */
	private void showGoodsList(List<StoreGoodInfor> goodList){
		
		if(goodList != null && goodList.size()>0){
			
			map = new HashMap<String, StoreGoodInfor>();
			for(StoreGoodInfor item:goodList){
				
					// Each later entry with the same good id adds exactly 1 to the first entry's
					// sum, whatever its own sum is; for example A(sum 1), A, B gives A:2 and B:1.
					// The first entry object is changed in place.
					StoreGoodInfor temp =map.get(item.getGoodId());
					if(temp!=null){
						temp.setSum(temp.getSum()+1);
						map.put(item.getGoodId(), temp);
					}else {
						map.put(item.getGoodId(), item);
					}
			   }
			
			Iterator iterator =  map.entrySet().iterator();
			
			while (iterator.hasNext()) {
				Entry<String, StoreGoodInfor> entry = (Entry<String, StoreGoodInfor>) iterator.next();
				StoreGoodInfor t1= entry.getValue();
				// The inflated root is cast to ShowTextLayout, so store_material_text_layout must
				// use it as its root view.
				ShowTextLayout goods = (ShowTextLayout) layoutInflater.inflate(R.layout.store_material_text_layout, null);
				int totalDemand = t1.getSum();
				// demand above the stock is shown as a warning
				if(Integer.parseInt(t1.getGoodNumber())<totalDemand){
					goods.showWarningItem(t1.getGoodName()+"：", String.valueOf(totalDemand));
				}else {
					goods.showNormalItem(t1.getGoodName()+"：", String.valueOf(totalDemand));
				}
			
			       orderInfo = orderInfo+t1.getGoodId()+":"+totalDemand+";";
			
				storeFormLayout.addView(goods);
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A repair order is taken only from a RESULT_OK reply to request 1 that carries data;
		// otherwise the earlier choice stays.
		if(RESULT_OK == resultCode && requestCode==1 ){
			
			if(data != null){
				repairCode = data.getStringExtra("repairCode");
				repairOrderId = data.getStringExtra("repairOrderId");
				repairOddNum.setText(repairCode);
			}
		}
	}
	
	/**
	 * Returns the server's result text: "1" means success, "3" gets its own message, and "0",
	 * empty or null count as failure. Any other value only closes the progress dialog.
	 */
	private class SubmitOddTask extends AsyncTask<Void, Integer, String>{
		private ProgressDialog mProgressDialog;

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
         	
        	// The same "yyyy-MM-dd HH:mm:ss" format is used again for the local submitTime.
        	String submitTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			Map<String, String> stringMap = new HashMap<String, String>();
			stringMap.put("projectId", projectId);
			stringMap.put("orderId", repairCode);
			stringMap.put("userId", QPIApplication.getPreference("userId", ""));
			stringMap.put("sgInfor",orderInfo);
			stringMap.put("taskid",repairOrderId );
			stringMap.put("submitTime", submitTime);
			stringMap.put("otherGoods",otherMaterial.getText().toString());
			stringMap.put("houseId", storeId);
			stringMap.put("comments", remarkContent.getText().toString());
			
			XmlParseTool tool = new XmlParseTool();
			InputStream inputStream;
			try {
				inputStream = tool.postFormTimed("http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/uploadStatuAndNum", stringMap, -1);
				// A null stream from the post is treated like an error and becomes "0".
				if(inputStream != null){
					result = tool.parseResultText2(inputStream);
				}else {
					result="0";
				}
			} catch (XmlPullParserException e) {
				result="0";
				e.printStackTrace();
			} catch (IOException e) {
				result="0";
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = AppUtils.showProgressDialogById(mContext, 
					R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			if(result==null || "".equals(result)){
				Toast.makeText(mContext, getResources().getString(R.string.submit_fail), Toast.LENGTH_SHORT).show();
			}else if(result.equals("0")){
				Toast.makeText(mContext, getResources().getString(R.string.submit_fail), Toast.LENGTH_SHORT).show();
			}else if (result.equals("1")) {
				
				ContentValues values = new ContentValues();
				StringBuffer temp = new StringBuffer();
				
				// A new request inserts a fresh row; an existing order has its row updated
				// instead.
				if(goodInfor == null){
					// 无订单需求方请物料
					values.put("oddNumber", repairOddNum.getText().toString());
					Iterator iterator =  map.entrySet().iterator();
					while (iterator.hasNext()) {
					Entry<String, StoreGoodInfor> entry = (Entry<String, StoreGoodInfor>) iterator.next();
					StoreGoodInfor t1 = entry.getValue();
					// Local goodsInfo joins "goodId:count" pairs with commas, unlike the
					// semicolon-terminated orderInfo sent to the server; the update branch parses
					// this comma form back.
					String temp1 = t1.getGoodId()+":"+t1.getSum();
					if(temp.length() > 0){
						temp.append(","+temp1);
					}else {
						temp.append(temp1);
					}
				}
				if(temp!=null && temp.length()>0){
					values.put("goodsInfo", temp.toString());
				}
				
				values.put("userId", QPIApplication.getPreference("userId", ""));
				values.put("userName", QPIApplication.getPreference("userName",""));
				// The local order id is generated on the device, and isSyncStatus "0" marks the
				// row as not yet synced.
				values.put("orderId", AppUtils.generateUniqueId());
				values.put("taskId", repairOrderId);
				values.put("projectId", projectId);
				values.put("submitTime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				values.put("comments", remarkContent.getText().toString());
				values.put("otherGoods",otherMaterial.getText().toString());
				values.put("isSyncStatus", "0");
				values.put("storeId", storeId);
				values.put("orderState",getResources().getString(R.string.please_material_text));
				
				getContentResolver().insert(QPIPhoneProvider.STORE_GOOD_ORDER_URI, values);
				
			}else {
				//存在一次原订单多次被请求
				String whereClause = "userId = ?  AND orderId = ?";
				String[] whereArgs = new String[] {
						String.valueOf(QPIApplication.getPreference("userId", "")),
						String.valueOf(goodInfor.getOrderId()) };
				
				values.put("submitTime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				values.put("comments", remarkContent.getText().toString());
				// 原来的otherMaterial
				String oldOtherMaterial = goodInfor.getOtherGoods();
				// 新的otherMaterial
				String newOtherMaterial = otherMaterial.getText().toString();
				// Old empty keeps the new text if there is any. When both are non-empty they are
				// joined as "old;new". When the new text is empty, otherGoods is not put, so the
				// column keeps its stored value.
				if(AppUtils.isEmpty(oldOtherMaterial)){
					
					if(!AppUtils.isEmpty(newOtherMaterial)){
						values.put("otherGoods", newOtherMaterial);
					}
					
				}else {
					if(!AppUtils.isEmpty(newOtherMaterial)){
						values.put("otherGoods",oldOtherMaterial+";"+ newOtherMaterial);
					}
				}
				
				String oldGoodInfo = goodInfor.getGoodsInfor();
				if(!AppUtils.isEmpty(oldGoodInfo)){
					
					Map<String,String> goodsMap = new HashMap<String, String>();
					
					// Each comma-separated entry must contain ":", or the index [1] throws.
					for(String goodId : oldGoodInfo.split(",")){
						
						goodsMap.put(goodId.split(":")[0], goodId.split(":")[1]);
					}
					
					Iterator iterator =  map.entrySet().iterator();
					while (iterator.hasNext()) {
					Entry<String, StoreGoodInfor> entry = (Entry<String, StoreGoodInfor>) iterator.next();
					StoreGoodInfor t1 = entry.getValue();
				
				       if(goodsMap.containsKey(t1.getGoodId())){
				    	   // Counts for the same good are added; for example, old "A:2,B:1" plus a
				    	   // new A count of 3 becomes A:5 and B:1, and goods not yet in the old
				    	   // list are added with their new count.
				    	   goodsMap.put(t1.getGoodId(), Integer.parseInt(goodsMap.get(t1.getGoodId()))+t1.getSum()+"");
				       }else {
				    	   goodsMap.put(t1.getGoodId(), t1.getSum()+"");
				       }
					}
					
					// The output order follows HashMap iteration, so it may differ from the stored
					// order.
					for(Entry<String, String> item :goodsMap.entrySet() ){
						if(temp.length() > 0){
							temp.append(","+item.getKey() + ":" + item.getValue());
						}else {
							temp.append(item.getKey() + ":" + item.getValue());
						}
					}
				}else {
					
					Iterator iterator =  map.entrySet().iterator();
					while (iterator.hasNext()) {
					Entry<String, StoreGoodInfor> entry = (Entry<String, StoreGoodInfor>) iterator.next();
					StoreGoodInfor t1 = entry.getValue();
					String temp1 = t1.getGoodId()+":"+t1.getSum();
					if(temp.length() > 0){
						temp.append(","+temp1);
					}else {
						temp.append(temp1);
					}
				      }	
				}

				if(temp!=null && temp.length()>0){
					values.put("goodsInfo", temp.toString());
				}
				values.put("orderState",getResources().getString(R.string.please_material_text));
				values.put("isSyncStatus", "0");
				getContentResolver().update(QPIPhoneProvider.STORE_GOOD_ORDER_URI, values, whereClause, whereArgs);
			}
				
			// Only the success code reaches here; it opens the request record list, reports
			// RESULT_OK to the caller and closes this screen.
			Toast.makeText(QPIStorePleaseMaterialOddActivity.this, getResources().getString(R.string.submit_successfully), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(mContext, StorePleaseMaterialRecordActivity.class);
			startActivity(intent);
			setResult(RESULT_OK);
			finish();
				
			}else if (result.equals("3")) {
				Toast.makeText(mContext, getResources().getString(R.string.store_sg_null), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
