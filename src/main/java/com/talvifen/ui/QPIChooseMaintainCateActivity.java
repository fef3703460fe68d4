/*
 * Lists category rows whose parent id is the empty string so the user can choose one. An AsyncTask
 * queries the content provider in the background. If nothing is found, it downloads categories
 * with MaintainSyncTask and queries again. On the main thread each row becomes a Cate, flagged
 * with whether child rows exist, and the adapter is refreshed. Tapping a row returns that Cate as
 * the "cate" extra with RESULT_OK and finishes.
 */
package com.talvifen.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.maintain.sync.MaintainSyncTask;
import com.talvifen.model.Cate;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.BaseListAdapter;
import com.talvifen.ui.customviews.BaseViewHolder;

import java.util.ArrayList;

/**
 * 选择报修类型
 */
public class QPIChooseMaintainCateActivity extends BaseFlingActivity{

	private Context mContext;
	private ListView mListView;
	/**
	 * Shared with mAdapter and refilled in place, so notifyDataSetChanged shows the new rows.
	 */
	private ArrayList<Cate> mCates=new ArrayList<Cate>();
	
	private BaseListAdapter<Cate> mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_project);
		mContext=this;
		initViews();
		loadCates();
	}
	/**
	 * 初始化相关view的信息
	 */
	private void initViews(){
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.cate);
		mListView=(ListView) findViewById(R.id.lv_choose_project);
		
		mAdapter=new BaseListAdapter<Cate>(mListView, mCates) {
			
			@Override
			public BaseViewHolder<Cate> createViewHolder() {
				return new CateViewHolder();
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent();
				// Indexes mCates by position, which matches the adapter rows because both use this
				// list. The cast requires Cate to be Parcelable.
				intent.putExtra("cate",(Parcelable) mCates.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	/**
	 * 加载类目数据
	 */
	private void loadCates(){
		LoadCatesTask task=new LoadCatesTask();
		task.execute();
	}
	/**
	 * 异步从数据库加载类目数据
	 */
	private class LoadCatesTask extends AsyncTask<String, Void, Cursor>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Cursor doInBackground(String... params) {
			return queryCates(params);
		}
		
		@Override
		protected void onPostExecute(Cursor cursor) {
			populateCates(cursor);
		}
		
		protected Cursor queryCates(String... parentId){
			// Matches rows whose cateParentId equals the empty string, sorted by cateName.
			String where ="qpi_cate.cateParentId = '"+""+"'";
			Cursor mCursor= getContentResolver().query(QPIPhoneProvider.CATE_URI, null,
					where , null, "cateName asc ");
			// The download runs only when the first query is empty or null, and the old cursor is
			// closed before being replaced. If the download fails, the empty or null cursor is
			// returned, and populateCates shows the nothing-found toast.
			if((mCursor == null || mCursor.getCount() <=0)){
				MaintainSyncTask syncTask=new MaintainSyncTask(mContext, null);
				if(syncTask.downloadCategories()){
					if(mCursor!=null && !mCursor.isClosed()){
						mCursor.close();
					}
					mCursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null,
							where , null, "cateName asc ");
					if(!(mCursor == null || mCursor.getCount() <=0)){
					}
				}
			}
			return mCursor;
		}
		
		/**
		 * Runs on the main thread. For each row it makes one extra provider query, for children
		 * whose parent is that cateId, to set hasNextLevel.
		 */
		protected void populateCates(Cursor cursor) {
			super.onPostExecute(cursor);
			if((cursor!=null)&&cursor.getCount()>0){
				// Empties the list first, so a reload does not duplicate entries.
				mCates.removeAll(mCates);
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					Cate cate=new Cate();
					String cateId=cursor.getString(cursor.getColumnIndex("cateId"));
					cate.setCateId(cateId);
					cate.setCateName(cursor.getString(cursor.getColumnIndex("cateName")));
					cate.setCateParentId(cursor.getString(cursor.getColumnIndex("cateParentId")));
					cate.setSupportCategory(cursor.getString(cursor.getColumnIndex("supportCategory")));
					String where ="qpi_cate.cateParentId = '"+cateId+"'";
					Cursor mCursor= getContentResolver().query(QPIPhoneProvider.CATE_URI, null,
							where , null, "cateName asc ");
					if((mCursor != null && mCursor.getCount() >0)){
						cate.setHasNextLevel(true);
					}else{
						cate.setHasNextLevel(false);
					}
					// Each child cursor is closed inside the loop, so only one is open at a time.
					if(mCursor!=null && !mCursor.isClosed()){
						mCursor.close();
					}
					mCates.add(cate);
					cursor.moveToNext();
				}
				// The row cursor is closed only after every row has been read.
				cursor.close();	
				mAdapter.notifyDataSetChanged();
			}else {
				// A null or empty result leaves the current list unchanged and shows the
				// request_nothing toast.
				if(cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
				Toast.makeText(mContext, mContext.getResources().getString(R.string.request_nothing), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Each row shows only the category name; the icon view is always hidden.
	 */
	private class CateViewHolder extends BaseViewHolder<Cate>{
		TextView projectName;
		ImageView iv_projectName;
		@Override
		public View createView() {
			View itemView = View.inflate(mContext, R.layout.community_item, null);
			projectName = (TextView)itemView.findViewById(R.id.projectName);
			iv_projectName = (ImageView) itemView.findViewById(R.id.iv_projectName);
			return itemView;
		}

		@Override
		public void bindView() {
			Cate cate = getData();
			projectName.setText(cate.getCateName());
			iv_projectName.setVisibility(View.GONE);
		}
	}
	
	public void onSearchCancelClicked(View v){
		
	}
	
	/**
	 * No result is set here, so the caller receives RESULT_CANCELED.
	 */
	public void onBtnBackClicked(View v) {
		finish();
	}

	public void onBtnRightClicked(View v) {
	}
	
}
