/*
 * Shows the parent categories of a given set of category ids as a filter list and relays the final
 * choice back to its caller. The ids arrive in the "cateidlist" extra. On each resume, loadData
 * turns them into an escaped IN list, and GoodsLoadTask runs a self-join through the provider to
 * fetch their parent categories into goodList for the adapter. Tapping a row opens
 * QPIStoreGoodsTypeActivity for result, and an OK result with data is passed back unchanged.
 * Tapping the "all" header returns an empty categoryId right away.
 */
package com.talvifen.storehouse.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;

/**
 * 仓储模块物料类型界面 
 *
 */
public class QPIStoreHouseGoodsActivity extends BaseFlingActivity {
	
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private TextView tvTitle = null;
	/**
	 * Shared by the adapter, both click handlers and GoodsLoadTask, which replaces its contents on
	 * the main thread.
	 */
	private ArrayList<StoreGoodInfor> goodList = null;
	/**
	 * Ids of the categories whose parents are listed. If it is null or empty, loadData starts no
	 * task and the list stays empty.
	 */
	private ArrayList<String> cateIdList = null;
	private LinearLayout llt = null;
	private TextView  tvs ;
	private TextView grayLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		cateIdList = getIntent().getStringArrayListExtra("cateidlist");
		initViews();
		adapter = new HouseGoodsAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				StoreGoodInfor infor = goodList.get(position);
				
				Intent intent = new Intent();
				// Passes the tapped category to the subtype screen. Request code 2 is matched in
				// onActivityResult.
				intent.setClass(QPIStoreHouseGoodsActivity.this, QPIStoreGoodsTypeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("goodInfor", infor);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2);
			}
		});
		
		llt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				    // Returns an empty categoryId rather than quoted ids like those relayed from
				    // the subtype screen.
				    intent.putExtra("categoryId","");
					setResult(Activity.RESULT_OK, intent);
					finish();
			}
		});
		
	}
	
	private void initViews(){
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.store_filter);
		
		ImageView titleImage = (ImageView)findViewById(R.id.titleImage);
		titleImage.setBackgroundResource(R.drawable.filter_image_up);
		titleImage.setVisibility(View.VISIBLE);
		Button rightButton = (Button) findViewById(R.id.btnRight);
		rightButton.setBackgroundResource(R.drawable.btn_sync_bg);
		rightButton.setVisibility(View.INVISIBLE);
		listView = (ListView)findViewById(R.id.listView);
		goodList = new ArrayList<StoreGoodInfor>();
		
		llt = (LinearLayout)findViewById(R.id.sslayout);
		llt.setVisibility(View.VISIBLE);
		tvs = (TextView) findViewById(R.id.tvs);
		tvs.setText(getResources().getString(R.string.store_all_type));
		tvs.setTextColor(getResources().getColor(R.color.black));
		grayLine = (TextView)findViewById(R.id.gray_line);
		grayLine.setVisibility(View.VISIBLE);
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
		loadData();
	}
	
	/**
	 * 载入数据
	 */
	private void loadData(){
		// DatabaseUtils.sqlEscapeString wraps each id in single quotes and doubles any quote
		// inside it. For example, ids a and b become 'a','b'.
		if(cateIdList != null && cateIdList.size() > 0){
			StringBuilder builder = new StringBuilder();
			for(String categoryId : cateIdList){
				if(builder.length() == 0){
					builder.append(DatabaseUtils.sqlEscapeString(categoryId));
				}else{
					builder.append("," + DatabaseUtils.sqlEscapeString(categoryId));
				}
			}
			
			if(builder != null && builder.length() > 0){
				GoodsLoadTask task = new GoodsLoadTask();
				// The joined string reaches the task as paras[0] and is placed inside the IN
				// clause of queryGoods.
				task.execute(builder.toString());
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	class ItemViewHolder {
		private TextView name;
	}
	
	  private class HouseGoodsAdapter extends BaseAdapter{
	    
		  private LayoutInflater flater = null;
		  
		  public HouseGoodsAdapter(Context context){
			    flater = LayoutInflater.from(context);
		  }

		@Override
		public int getCount() {
			int count = 0;
			if(goodList != null){
				count = goodList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup arg2) {
			QPIStoreHouseGoodsActivity.ItemViewHolder holder;
			if (view == null) {
				holder = new QPIStoreHouseGoodsActivity.ItemViewHolder();
				view = flater.inflate(R.layout.storehouse_listview_item,null);
				holder.name = (TextView)view.findViewById(R.id.tvContent);
				view.setTag(holder);
			} else {
				holder = (QPIStoreHouseGoodsActivity.ItemViewHolder) view.getTag();
			}
			StoreGoodInfor infor = goodList.get(pos);
			holder.name.setText(infor.getCategoryName());
			return view;
		}
	    
	  }
	  
	  /**
	   * Queries in the background and fills goodList in onPostExecute, the same pattern as the
	   * subtype screen's loader.
	   */
	  private class GoodsLoadTask extends AsyncTask<String, Void, Cursor>{

		@Override
		protected Cursor doInBackground(String... paras) {
			Cursor cursor = queryGoods(paras);
			return cursor;
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			populateList(result);
		}
		
		/**
		 * 查询对应的物料信息
		 * @return
		 */
		protected Cursor queryGoods(String... paras) {
			// Both columns come from alias ib, the parent side of the join, so each result row
			// describes a parent category.
			String[] projection = {"ib." + "categoryId" , "ib." + "categoryName"};
			// Filters the child side ia to the requested ids. Only parents of those categories are
			// returned.
			String where = "ia." + "categoryId" + " IN (" + paras[0] 
					+ ")";
			// the join table is passed to the provider as the only selection argument
			StringBuilder builder = new StringBuilder();
			// Produces "inventory_cate ib INNER JOIN inventory_cate ia ON ia.parentId =
			// ib.categoryId", joining the table to itself so each child row ia pairs with its
			// parent row ib.
			builder.append("inventory_cate"); builder.append(" ib INNER JOIN ");
			builder.append("inventory_cate"); builder.append(" ia ON ia.");
			builder.append("parentId"); builder.append(" = ib.");
			builder.append("categoryId");
			
			ContentResolver resolver = getContentResolver();
			Uri uri = QPIPhoneProvider.STORE_CATE_CATE_URI;
			
			Cursor cursor = resolver.query(uri, projection, where, new String[]{builder.toString()}, null);

			return cursor;
		}
		
		/**
		 * 刷新列表数据
		 */
		protected void populateList(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				// Clears the previous load first, so each resume shows only the latest query
				// result.
				if(goodList != null && goodList.size() > 0){
					goodList.removeAll(goodList);
				}
				// An empty cursor skips the loop and leaves the list empty. The cursor is closed
				// after its rows are copied.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					StoreGoodInfor inventory = new StoreGoodInfor();
					inventory.setCategoryId(cursor.getString(cursor.getColumnIndex("categoryId")));
					inventory.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
					goodList.add(inventory);
					cursor.moveToNext();
				}
				cursor.close();
				adapter.notifyDataSetChanged();
			}
		}
	}
	  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result that carries data from request 2 is forwarded. The same intent is
		// returned, so the caller receives the subtype screen's categoryId as is. A cancelled
		// subtype screen leaves this screen open.
		if(Activity.RESULT_OK == resultCode && requestCode == 2 && data != null){
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
	  
}
