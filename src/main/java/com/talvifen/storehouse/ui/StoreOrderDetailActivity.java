/*
 * Shows one repair order read-only. onResume starts OrderDetailTask, which queries the
 * repair-order provider off the main thread using the order id from the launching intent and the
 * stored user id, then fills the text fields on the main thread. initViews must run first, in
 * onCreate, because showOrderDetail writes into the fields it binds. The load repeats on every
 * resume, so the fields follow the provider's current row.
 */
package com.talvifen.storehouse.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

public class StoreOrderDetailActivity extends BaseFlingActivity {
	/**
	 * Taken from the "orderid" intent extra. It may be null, and then the query matches against an
	 * empty string.
	 */
	private String orderId;
	private TextView tvTitle;
	private TextView receiptsCode;
	private TextView cateName;
	private TextView categoryName;
	private TextView location;
	private TextView receiptState;
	private TextView projectName;
	private TextView sourName;
	private TextView submitDate;
	private TextView finder;
	private TextView conPhone;
	private TextView buildLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_order_detail);
		
		orderId=this.getIntent().getStringExtra("orderid");
		
		initViews();
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(R.string.store_order_detail);
		}
		Button btnRight=(Button)findViewById(R.id.btnRight);
		
		// The shared title bar's right button has no action on this screen, so it is hidden while
		// still keeping its layout space.
		btnRight.setVisibility(View.INVISIBLE);
		
		receiptsCode = (TextView) findViewById(R.id.tvOrderCode);
		cateName = (TextView) findViewById(R.id.tvFaultType);
		categoryName = (TextView) findViewById(R.id.service_type_name);
		location = (TextView) findViewById(R.id.tvRepairLocation);
		receiptState = (TextView) findViewById(R.id.tvTaskStatus);
		projectName = (TextView) findViewById(R.id.tvProjectName);
		sourName = (TextView) findViewById(R.id.store_source_name);
		submitDate = (TextView) findViewById(R.id.tvOrderTime);
		finder = (TextView) findViewById(R.id.tvFinder);
		conPhone = (TextView) findViewById(R.id.tvConPhone);
		buildLocation = (TextView) findViewById(R.id.build_location_text);
	}
	
	private void loadOrderDetail() {
		new OrderDetailTask().execute();
	}
	
	/**
	 * The provider read runs in doInBackground and the view binding in onPostExecute, so the query
	 * stays off the main thread and the widgets are touched only on it.
	 */
	private class OrderDetailTask extends AsyncTask<Void, Void, Cursor>{
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryOrderDetail();
		}
		@Override
		protected void onPostExecute(Cursor result) {
			showOrderDetail(result);
		}
		protected Cursor queryOrderDetail(Void... params) {
			String userId = QPIApplication.sharedPreferences.getString("userId", "");
			String selection = "qpi_repair_order.repairOrderId = ? AND currUserId = ?";
			// Both the order id and the current user id must match. A null orderId becomes "" so
			// the argument array holds no null.
			String[] selectionArgs = new String[]{orderId == null ? "" : orderId, userId};
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, null, selection, selectionArgs, null);
			return cursor;
		}
		protected void showOrderDetail(Cursor cursor) {
			super.onPostExecute(cursor);
			cursor.moveToFirst();
			// Only the first row is bound, because the loop body ends with break. An empty cursor
			// is already after last, so it leaves the fields as they were, and any extra rows are
			// ignored.
			while(!cursor.isAfterLast()) {
				receiptsCode.setText(cursor.getString(cursor.getColumnIndex("repairOrderCode")));
				submitDate.setText(cursor.getString(cursor.getColumnIndex("submitDate")));
				projectName.setText(cursor.getString(cursor.getColumnIndex("projectName")));				
				cateName.setText(cursor.getString(cursor.getColumnIndex("cateName")));
				location.setText(cursor.getString(cursor.getColumnIndex("location")));
				receiptState.setText(cursor.getString(cursor.getColumnIndex("definitionName")));
				finder.setText(cursor.getString(cursor.getColumnIndex("finder")));
				conPhone.setText(cursor.getString(cursor.getColumnIndex("conPhone")));
				buildLocation.setText(cursor.getString(cursor.getColumnIndex("buildLocation")));
				sourName.setText(cursor.getString(cursor.getColumnIndex("sourName")));
				categoryName.setText(cursor.getString(cursor.getColumnIndex("categoryName")));
				break;
			}
			cursor.close();
		}
	}
	
	public void onBtnBackClicked(View view) {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Loading here rather than in onCreate refreshes the fields each time the screen comes
		// back to the front.
		loadOrderDetail();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
