/*
 * Lists the goods of one store and project for the current user, lets the user narrow the list by
 * name or category, and gathers picked goods into a request. onResume and the search button both
 * start GoodsLoadTask. That task joins inventory_good with project_good through the provider,
 * merges rows with the same goodId, refills the shared list and notifies GoodsAdapter. Tapping the
 * title opens a category picker seeded with the category ids seen so far, and the chosen
 * categoryId takes effect on the load in the following onResume. Each row's select label adds its
 * good to selectedLists. The title-bar button sends that selection on, and an OK result from there
 * finishes this screen with OK as well.
 */
package com.talvifen.storehouse.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QPIStoreGoodsListActivity extends BaseFlingActivity implements View.OnClickListener{
	
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private TextView tvTitle = null;
	
	/**
	 * Backs the adapter; it is cleared and refilled in place, so the adapter always reads the same
	 * object.
	 */
	private ArrayList<StoreGoodInfor> list = null;
	private ArrayList<StoreGoodInfor> selectedLists = null;
	
	private Button tnTextRight = null;
	
	/**
	 * Set from the category picker's result and placed inside an IN (...) clause as given, so it
	 * must already be a SQL value list.
	 */
	private String categoryId = null;
	private String storeId = null;
	private String projectId = null;
	
	private LinearLayout searchLayout = null;
	private EditText etSearch = null;
	private TextView tvSearch;
	private String productName = null;
	
	private StoreGoodInfor goodInfor = null;
	
	/**
	 * Collects every distinct categoryId returned by loads on this screen and is handed to the
	 * category picker.
	 */
	private ArrayList<String> cateIdList = null;
	
	private static final int GOODS_REQUEST = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qpi_storehouse_index_layout);
		initViews();
		Intent intent = getIntent();
		storeId = intent.getStringExtra("storeId");
		projectId = intent.getStringExtra("projectId");
		goodInfor = (StoreGoodInfor) intent.getParcelableExtra("goodinfor");
		// A passed goodinfor overrides the storeId and projectId extras read just above.
		if (goodInfor != null) {
			projectId = goodInfor.getProjectId();
			storeId = goodInfor.getStoreId();
		}
		adapter = new GoodsAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes list directly, which is the same order getView draws in.
				StoreGoodInfor checkInfoStatus = list.get(position);
				Intent intent =new Intent();
				intent.setClass(QPIStoreGoodsListActivity.this, QPIStoreGoodsDetailActivity.class);
				Bundle b = new Bundle();
				b.putParcelable("storeGood", checkInfoStatus);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
	}
	
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(R.string.store_filter);
			tvTitle.setOnClickListener(this);
		}
		ImageView imgTitle = (ImageView)findViewById(R.id.titleImage);
		imgTitle.setVisibility(View.VISIBLE);
		
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		tnTextRight = (Button) findViewById(R.id.btnTextRight);
		tnTextRight.setVisibility(View.VISIBLE);
		tnTextRight.setText(R.string.has_selected);
		tnTextRight.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);
		
		selectedLists = new ArrayList<StoreGoodInfor>();
		
		searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		searchLayout.setVisibility(View.VISIBLE);
		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setHint(R.string.input_goods_name_text);
		tvSearch = (TextView) findViewById(R.id.tvSearch);
		tvSearch.setOnClickListener(this);
		
		list = new ArrayList<StoreGoodInfor>();
		cateIdList = new ArrayList<String>();
	}
	
	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadGoods();
	}
	
	private void loadGoods(){
		GoodsLoadTask goodsLoadTask = new GoodsLoadTask();
		goodsLoadTask.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		com.selnedor.util.AppUtils.hideKeyboard(this, this);
	}

	@Override
	public void onClick(View v) {
		if (v == tvTitle) {
			Intent intent = new Intent();
			intent.setClass(QPIStoreGoodsListActivity.this,
			        QPIStoreHouseGoodsActivity.class);
			// Holds only ids from loads finished so far; it is empty if the first load has not
			// completed.
			intent.putStringArrayListExtra("cateidlist", cateIdList);
			startActivityForResult(intent, 1);
		}else if (v == tnTextRight) {
			Intent intent = new Intent();
			intent.setClass(this, QPIStorePleaseMaterialOddActivity.class);
			Bundle b = new Bundle();
			b.putParcelableArrayList("selectedList", selectedLists);
			b.putParcelable("housegoodinfor", goodInfor);
			b.putString("storeId", storeId);
			b.putString("projectId", projectId);
			intent.putExtras(b);
			startActivityForResult(intent, GOODS_REQUEST);
		}else if (v == tvSearch) {
			// The text is kept for later loads, so clearing the box and searching again removes
			// the name filter.
			productName = etSearch.getText().toString();
			loadGoods();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			if (requestCode == 1) {
				if (data != null) {
					// A result without the extra sets categoryId to null, which drops the category
					// filter on the next load.
					categoryId = data.getStringExtra("categoryId");
				}
			}else if (GOODS_REQUEST == requestCode) {
				// Passes the request screen's OK back to this screen's caller.
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	class ViewHolder {
		private TextView proName;
		private TextView goodName;
		private TextView goodPlace;
		private TextView standard;
		private TextView goodNumber;
		private TextView select;
	}
	
	private class GoodsAdapter extends BaseAdapter {
		private LayoutInflater flater = null;
		
		public GoodsAdapter(Context context){
			flater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the good; callers read list themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and looks up the child views only for new rows; recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = flater.inflate(R.layout.storehouse_goods_list_item, null);
				holder.goodName = (TextView) convertView
						.findViewById(R.id.product_name);
				holder.goodPlace = (TextView) convertView
						.findViewById(R.id.product_addr);
				holder.standard = (TextView) convertView
						.findViewById(R.id.model_number);
				holder.goodNumber = (TextView) convertView
						.findViewById(R.id.product_amount);
				holder.select = (TextView) convertView
				.findViewById(R.id.select);
				holder.proName = (TextView) convertView.findViewById(R.id.store_project_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			StoreGoodInfor info = list.get(position);
			holder.goodName.setText(info.getGoodName());
			holder.goodPlace.setText(info.getPlace());
			holder.standard.setText(info.getStandard());
			String sum = info.getGoodNumber();
			// An empty amount is shown as a red "0", and exactly "0" is also red. Any other text
			// gets the hover color, so a merged "0.0" is not red.
			if (AppUtils.isEmpty(sum)) {
				holder.goodNumber.setTextColor(getResources().getColor(R.color.red));
				holder.goodNumber.setText("0");
			} else {
				if ("0".equals(sum)) {
					holder.goodNumber.setTextColor(getResources().getColor(R.color.red));
				} else {
					holder.goodNumber.setTextColor(getResources().getColor(R.color.btnset_hover));
				}
				holder.goodNumber.setText(sum);
			}
			
			// A fresh listener is set on each bind, so a recycled row always points at its current
			// position.
			holder.select.setOnClickListener(new SelectClickListener(position));
			holder.proName.setText(info.getProjectName());
			return convertView;
		}
		
	}

	private class SelectClickListener implements View.OnClickListener{
		int position = 0;
		public SelectClickListener(int pos) {
			position = pos;
		}
		@Override
		public void onClick(View v) {
			// Each tap appends, so tapping the same row twice adds the same good twice.
			StoreGoodInfor sgi = list.get(position);
			selectedLists.add(sgi);
			Toast.makeText(QPIStoreGoodsListActivity.this, R.string.store_add_material_success, Toast.LENGTH_SHORT).show();
		}
	}
	
	private class GoodsLoadTask extends AsyncTask<Void, String, Cursor>{
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryGoods(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			bindGoods(cursor);
		}
		
		protected Cursor queryGoods(Void... params) {
			// Single quotes in the values are doubled, so O'Neil becomes O''Neil; a null storeId
			// or projectId becomes the text null.
			String selection = "pg.userId = '"+escapeLiteral(QPIApplication.getPreference("userId", ""))+"' AND pg.storeId = '"+escapeLiteral(storeId)+"' AND pg.projectId = '"+escapeLiteral(projectId)+"'";
			if (!AppUtils.isEmpty(productName)) {
				// escape quotes so the search text cannot break out of the SQL literal
				selection += " AND ig.goodName LIKE '%" + productName.replace("'", "''") + "%' ";
			}
			if (!AppUtils.isEmpty(categoryId)) {
				// Added only when a category was picked.
				selection += " AND ig.categoryId IN (" + categoryId + ") ";
			}
			String[] projection = {"ig.*", "pg.projectId", "pg.projectName", "pg.number"};
			// the provider takes the joined tables as the first selection argument
			StringBuilder join = new StringBuilder();
			// Builds the text "inventory_good ig INNER JOIN project_good pg  ON (ig.goodId=
			// pg.goodId) ", which the provider reads from the selection arguments.
			join.append("inventory_good")
			.append(" ig INNER JOIN project_good pg ")
			.append(" ON (ig.goodId=")
			.append(" pg.goodId) ");
			return getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_PROJECT_GOOD_URI, 
					projection, selection, 
					new String[]{join.toString()}, null);
		}
		
		private String escapeLiteral(String value) {
			// String.valueOf turns a null value into the four letters null before the quotes are
			// doubled.
			return String.valueOf(value).replace("'", "''");
		}
		
		protected void bindGoods(Cursor cursor){
			super.onPostExecute(cursor);
			// A null cursor leaves list and the screen as they were.
			if (cursor != null) {
				if (list != null && list.size() > 0) {
					// Removing every element of the list from itself empties it before the refill.
					list.removeAll(list);
				}
				StoreGoodInfor info = null;
				Map<String, StoreGoodInfor> map = new HashMap<String, StoreGoodInfor>();
				// On an empty cursor moveToFirst leaves it after the last row, so the loop is
				// skipped and the list ends up empty.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					info = new StoreGoodInfor();
					String goodId = cursor.getString(cursor.getColumnIndex("goodId"));
					info.setGoodId(goodId);
					info.setGoodNo(cursor.getString(cursor
							.getColumnIndex("goodNo")));
					info.setGoodName(cursor.getString(cursor
							.getColumnIndex("goodName")));
					String cateId = cursor.getString(cursor
							.getColumnIndex("categoryId"));
					// The list is never reset here, so it grows across loads.
					if (!cateIdList.contains(cateId)) {
						cateIdList.add(cateId);
					}
					info.setCategoryName(cursor.getString(cursor
							.getColumnIndex("categoryName")));
					info.setPlace(cursor.getString(cursor
							.getColumnIndex("place")));
					info.setStandard(cursor.getString(cursor
							.getColumnIndex("standard")));
					info.setUnit(cursor.getString(cursor
							.getColumnIndex("unit")));
					info.setComments(cursor.getString(cursor
							.getColumnIndex("comments")));
					String number = cursor.getString(cursor
							.getColumnIndex("number"));
					info.setGoodNumber(number);
					
					info.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
					info.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
					// The store id comes from the screen, not from the cursor.
					info.setStoreId(storeId);
					
					// the same good in several projects: add up the amounts
					if (map.containsKey(goodId)) {
						StoreGoodInfor goodInfo = map.get(goodId);
						try {
							// Adds this row's amount to the first row seen for the same good, so
							// "3" and "2.5" give "5.5" and "2" and "2" give "4.0". The kept entry
							// still shows the first row's project.
							goodInfo.setGoodNumber(String.valueOf((Double.parseDouble(number) + Double.parseDouble(goodInfo.getGoodNumber()))));
						} catch (NumberFormatException e) {
							// amounts that are not numbers are left as they are
						} catch (NullPointerException e) {
							// missing amounts are left as they are too
						}
						
					}else {
						map.put(goodId, info);
					}
					cursor.moveToNext();
				}
				// Entries come out in HashMap order, so the displayed order need not match the
				// cursor's order.
				for (Map.Entry<String, StoreGoodInfor> entry : map.entrySet()) {
					list.add(entry.getValue());
				}
				cursor.close();
				// The adapter is notified only after the cursor is closed and the list is
				// complete.
				adapter.notifyDataSetChanged();
			}
		}
	}
}
