/*
 * Shows the child categories of one category and returns the user's choice to the calling screen.
 * The parent category comes from the "goodInfor" extra. On every resume, CategoryLoadTask queries
 * the provider for rows whose parentId equals that category and refills the shared list, which the
 * adapter renders. Tapping a row returns that row's quoted id. Tapping the "all" header returns
 * every loaded id, quoted and comma-joined.
 */
package com.talvifen.storehouse.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
 * 仓储模块物料具体类型界面 
 *
 */
public class QPIStoreGoodsTypeActivity extends BaseFlingActivity {
	
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private TextView tvTitle = null;
	/**
	 * Shared by the adapter, the load task and both click handlers. It is created in initViews and
	 * refilled only in onPostExecute, so it is only changed on the main thread.
	 */
	private ArrayList<StoreGoodInfor> list = null;
	/**
	 * Id of the parent category from the intent. It is the only argument bound into the child
	 * query.
	 */
	private String categoryId = null;
	private LinearLayout llt = null;
	private TextView  tvs;
	private TextView grayLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// Must run before the lines below, because it creates list and finds the title and list
		// views they use.
		initViews();
		
		// The "goodInfor" extra is required. Without it infor is null and the next line throws.
		StoreGoodInfor infor =  getIntent().getParcelableExtra("goodInfor");
		categoryId = infor.getCategoryId();
		tvTitle.setText(infor.getCategoryName());
		adapter = new GoodsTypeAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				StoreGoodInfor infor = list.get(position);
				Intent intent = new Intent();
				// The id is wrapped in single quotes, for example 12 becomes '12'. This matches
				// the form of each element in the comma list built by the header click.
				intent.putExtra("categoryId","'" + infor.getCategoryId() +"'");
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		llt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
					// With loaded ids 12 and 15 the result extra is "'12','15'". With an empty
					// list the intent carries no categoryId extra but is still returned as
					// RESULT_OK.
					if(list != null && list.size() > 0){
						StringBuilder builder = new StringBuilder();
						for(StoreGoodInfor infor : list){
						    // Only elements after the first get a leading comma.
						    if(builder != null && builder.length() > 0 ){
						    	builder.append(",'" + infor.getCategoryId() + "'");
						    }else{
						    	builder.append("'" + infor.getCategoryId() + "'");
						    }
						}
						if(builder != null && builder.length() > 0){
							intent.putExtra("categoryId",builder.toString());
						}
					}
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
	}
	
	/**
	 * The right button is set INVISIBLE, so it keeps its layout space. The "all" header row and
	 * its separator line are made visible.
	 */
	private void initViews(){
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ImageView titleImage = (ImageView)findViewById(R.id.titleImage);
		titleImage.setBackgroundResource(R.drawable.filter_image_up);
		titleImage.setVisibility(View.VISIBLE);
		Button rightButton = (Button) findViewById(R.id.btnRight);
		rightButton.setBackgroundResource(R.drawable.btn_sync_bg);
		rightButton.setVisibility(View.INVISIBLE);
		listView = (ListView)findViewById(R.id.listView);
		list = new ArrayList<StoreGoodInfor>();
		
		llt = (LinearLayout) findViewById(R.id.sslayout);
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
		// Reloads on each resume, so the list reflects the provider's current data whenever this
		// screen returns to the foreground.
		loadData();
	}
	
	/**
	 * 载入数据
	 */
	private void loadData(){
		CategoryLoadTask task = new CategoryLoadTask();
		task.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Caches the row's TextView in the view tag, so recycled rows skip findViewById.
	 */
	class ItemViewHolder {
		private TextView name;
	}
	
	  /**
	   * Reads the outer list directly instead of holding its own copy. getCount reports 0 while
	   * that list is null.
	   */
	  private class GoodsTypeAdapter extends BaseAdapter{
	    
		  private LayoutInflater flater = null;
		  
		  public GoodsTypeAdapter(Context context){
			    flater = LayoutInflater.from(context);
		  }

		@Override
		public int getCount() {
			int count = 0;
			if(list != null){
				count = list.size();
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
			QPIStoreGoodsTypeActivity.ItemViewHolder holder;
			// A new row is inflated only when ListView supplies no recycled view.
			if (view == null) {
				holder = new QPIStoreGoodsTypeActivity.ItemViewHolder();
				view = flater.inflate(R.layout.storehouse_listview_item,null);
				holder.name = (TextView)view.findViewById(R.id.tvContent);
				view.setTag(holder);
			} else {
				holder = (QPIStoreGoodsTypeActivity.ItemViewHolder) view.getTag();
			}
			StoreGoodInfor infor = list.get(pos);
			holder.name.setText(infor.getCategoryName());
			return view;
		}
	    
	  }
	  
	  /**
	   * Runs the provider query in doInBackground off the main thread. The list is filled in
	   * onPostExecute on the main thread.
	   */
	  private class CategoryLoadTask extends AsyncTask<Void, Void, Cursor>{

		@Override
		protected Cursor doInBackground(Void... paras) {
			Cursor cursor = queryCategories(paras);
			return cursor;
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			populateList(result);
		}
		
		/**
		 * 查询当前类型下的子类型
		 * @return
		 */
		protected Cursor queryCategories(Void... paras) {
			// Uses a "?" placeholder so categoryId is bound as an argument rather than
			// concatenated into the selection.
			String selection = "parentId" + " = ?";
			ContentResolver contentResolver = getContentResolver();
			Uri uri = QPIPhoneProvider.STORE_INVENTORY_CATE_URI;
			return contentResolver.query(uri, null, selection, new String[]{categoryId}, null);
		}
		
		/**
		 * 刷新列表数据
		 */
		protected void populateList(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				// Clears rows from the previous load, so repeated resumes don't duplicate entries.
				if(list != null && list.size() > 0){
					list.removeAll(list);
				}
				// On an empty cursor, moveToFirst leaves isAfterLast true. The loop then adds
				// nothing and the list ends empty.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					StoreGoodInfor inventory = new StoreGoodInfor();
					inventory.setCategoryId(cursor.getString(cursor.getColumnIndex("categoryId")));
					inventory.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
					list.add(inventory);
					cursor.moveToNext();
				}
				// The cursor is closed once its rows are copied into StoreGoodInfor objects. The
				// adapter is then told to redraw.
				cursor.close();
				adapter.notifyDataSetChanged();
			}
		}
	}
	  
	  
}
