/*
 * Shows a two-pane category picker. The left list holds distinct "domain" values and the right
 * list the "category" values of the chosen domain. Both lists are read from QPI_LIST_DISTINCT_URI
 * by a background task, filtered by user id and, when found, the project's property. onCreate
 * reads the activity type, then setupViews looks up projectProperty synchronously, and only then
 * does loadMainCategories start the task that reads it. Drawing the first main row auto-selects it
 * and loads its categories. Tapping a category opens QPISelectionActivity for a result; an OK
 * result is handed back to the caller and this screen closes.
 */
package com.talvifen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class QPIFilterCategoryActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener{
	/**
	 * Request code for QPISelectionActivity; onActivityResult forwards a result only when it
	 * carries this code.
	 */
	public static final int REQUEST_QPI_ID = 101;
	private TextView mTvTitle;
	private ListView mLstMainCategory, mLstSubCategory;
	private BaseAdapter mMainCategoryAdapter, mSubCategoryAdapter;
	
	
	private List<String> mMainCategoryList, mSubCategoryList;
	
	/**
	 * Selection indicator shown left of the chosen main row; setCompoundDrawables needs bounds
	 * already set, which setupViews does.
	 */
	Drawable drawable = null;
	/**
	 * mField is the chosen domain and mCategory the chosen category; both go to
	 * QPISelectionActivity as extras.
	 */
	private String mField, mCategory;
	private Context mContext;
	
	/**
	 * Stays null when the project table has no matching row; an empty value drops the qpiproperty
	 * condition from the category query.
	 */
	private String projectProperty = null;
	
	/**
	 * Defaults to 252 when the intent lacks the extra, and is passed through unchanged to
	 * QPISelectionActivity.
	 */
	private int activityType = 252;
	
	protected interface ListResultListener {
		void onListLoaded(List<String> list);
	}
	
	// Quotes a value as an SQL string literal; null becomes 'null'
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_filter_category);
		 mContext = this;

			Intent i = getIntent();
			if (i != null) {
				
				// The same key string, spaces included, is used again when starting
				// QPISelectionActivity.
				activityType = i.getIntExtra("QPI ACTIVITY TYPE EXTRA NAME", 252);
			}
		 
		 setupViews();
		 loadMainCategories();
	        
	        
	    }
	 
	 private void setupViews() {
		 mTvTitle = (TextView) findViewById(R.id.tvTitle);
			if (mTvTitle != null) {
				mTvTitle.setText(getString(R.string.select_category));
			}

			drawable = getResources().getDrawable(R.drawable.task_list_filter_category_indicator_icon);  
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  
			((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);
		 
		 mLstMainCategory = (ListView) findViewById(R.id.lst_main_category);
		 mMainCategoryAdapter = new MainCategoryAdapter();
		 mLstMainCategory.setAdapter(mMainCategoryAdapter);
		 mLstMainCategory.setOnItemClickListener(this);
		 
		 mLstSubCategory = (ListView) findViewById(R.id.lst_sub_category);
		 mSubCategoryAdapter = new SubCategoryAdapter();
		 mLstSubCategory.setAdapter(mSubCategoryAdapter);
		 mLstSubCategory.setOnItemClickListener(this);
		 
		 // Both ids come from preferences and are quoted, so a quote inside a stored id stays part
		 // of the literal.
		 String where = "projectId=" + quote(QPIApplication.sharedPreferences.getString("projectId", null)) + " AND userId=" + quote(QPIApplication.getPreference("userId", ""));
		 Cursor cursor = getContentResolver().query(QPIPhoneProvider.PROJECT_TABLE_URI, new String[]{"projectProperty"}, where, null, null);
		 if (null != cursor) {
			// Only the first matching row is read; with no rows, isAfterLast is true at once and
			// projectProperty stays null.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				projectProperty = cursor.getString(cursor.getColumnIndex("projectProperty"));
			}
		 }
		 
		 if (null != cursor){
			cursor.close();
		 }
	 }
	 
	 /**
	  * Shared by both adapters; each row layout has just one text view to cache.
	  */
	 class CategoryViewHolder {
		 private TextView txtCategoryName;
	 }
	 
	 private void loadMainCategories(){
		 CategoryQueryTask mainCategoryQueryTask = null;
		 // mField starts as the "all" label until a main row is picked.
		 mField = getString(R.string.all_field);
		 mMainCategoryList = new ArrayList<String>();
		 // A null filter name makes the task select the domain column. The callback replaces the
		 // list contents in place, so the adapter keeps reading the same instance.
		 mainCategoryQueryTask = new CategoryQueryTask(null, new ListResultListener() {
		 
		 		@Override
		 		public void onListLoaded(List<String> list) {
		 			mMainCategoryList.clear();
		 			mMainCategoryList.addAll(list);
		 			mMainCategoryAdapter.notifyDataSetChanged();
		 		}
		 	});  	 
		 	mainCategoryQueryTask.execute();	 
	 }
	 
	 private void loadSubCategories() {
		 CategoryQueryTask subCategoryQueryTask = null;
		 // A new list is assigned on each load; the adapter reads the field on each call, so it
		 // follows the new instance.
		 mSubCategoryList = new ArrayList<String>();
		 mCategory = getString(R.string.all_category);
		 // The filter name is always the all_category label here, which makes the task select
		 // categories restricted to the current mField.
		 subCategoryQueryTask = new CategoryQueryTask(mCategory, new ListResultListener() {
	 			
			 	@Override
			 	public void onListLoaded(List<String> list) {
			 		mSubCategoryList.clear();
			 		mSubCategoryList.addAll(list);
			 		runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSubCategoryAdapter.notifyDataSetChanged();
						}
					});
			 	}
		 });
		 subCategoryQueryTask.execute();
	 }
	 
	 /**
	  * Tracks the highlighted main row view so the next tap can clear it. A position of -1 means
	  * nothing is chosen yet, and getView uses that to auto-select row 0.
	  */
	 private TextView lastMainCategory;
	 private int mSelectedMainPosition = -1;
	 	 
	 @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.lst_main_category) {
			TextView categoryName = (TextView)view.findViewById(R.id.txt_category_name);
			// Tapping the already selected row is ignored, so its categories are not reloaded.
			if (position == mSelectedMainPosition) {
				return;
			}
			mSelectedMainPosition = position;
			if (categoryName != null) {			
				categoryName.setCompoundDrawables(drawable, null, null, null);
				categoryName.setBackgroundResource(R.drawable.task_list_item_bg);
				// Row views are recycled, so the previous highlight may sit on the same view; it
				// is cleared only when it is a different one.
				if (lastMainCategory != null && lastMainCategory != categoryName) {
					lastMainCategory.setCompoundDrawables(null, null, null, null);
					lastMainCategory.setBackgroundResource(R.drawable.task_list_item_bg_normal);
				}
				lastMainCategory = categoryName;
			}
			// Set before loadSubCategories because the task reads mField when building its domain
			// condition.
			mField = mMainCategoryList.get(position);
			
			loadSubCategories();
		}
		
		if (parent.getId() == R.id.lst_sub_category) {
			mCategory = mSubCategoryList.get(position);
			Intent i = new Intent(QPIFilterCategoryActivity.this, QPISelectionActivity.class);
			// Property and check object are sent as empty strings; only domain, category and
			// activity type carry values.
			i.putExtra("FILTER_PROPERTY", "");
			i.putExtra("FILTER_CHECK_OBJECT", "");
			i.putExtra("FILTER_DOMAIN", mField);
			i.putExtra("FILTER_CATEGORY", mCategory);
			i.putExtra("QPI ACTIVITY TYPE EXTRA NAME", activityType);
			startActivityForResult(i, REQUEST_QPI_ID);
		}
	}
	 
	 public void onBtnBackClicked(View v) {
		 this.finish();
	 }
	 
	 class MainCategoryAdapter extends BaseAdapter {
		 //返回数据条目数量
		@Override
		public int getCount() {
			// The adapter is attached in setupViews before loadMainCategories creates the list, so
			// the count is 0 until then.
			return mMainCategoryList == null ? 0 : mMainCategoryList.size();
		}

		//返回条目数据
		@Override
		public Object getItem(int position) {
			return mMainCategoryList == null ? null: mMainCategoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryViewHolder holder;
			if(convertView == null) {
				holder = new CategoryViewHolder();
				//将xml布局创建成view对象
				convertView = LayoutInflater.from(QPIFilterCategoryActivity.this).inflate(R.layout.filter_main_category, null);
				holder.txtCategoryName = (TextView) convertView.findViewById(R.id.txt_category_name);
				convertView.setTag(holder);
			}else {
				holder = (CategoryViewHolder) convertView.getTag();
			}
			String category = mMainCategoryList.get(position);
			holder.txtCategoryName.setText(category);
			//根据position更新TextView表示的内容
			
			if (position == 0 && mSelectedMainPosition < 0) {
				mSelectedMainPosition = 0;
				mField = mMainCategoryList.get(0);
				loadSubCategories();
			}
			TextView txtCategoryName = holder.txtCategoryName;
			if (txtCategoryName != null) {
				// The highlight is reapplied on every draw because recycled views may carry
				// another row's state. This also repoints lastMainCategory to the view now showing
				// the selection.
				if (position == mSelectedMainPosition) {
					txtCategoryName.setCompoundDrawables(drawable, null, null, null);
					txtCategoryName.setBackgroundColor(getResources().getColor(R.color.white));
					lastMainCategory = txtCategoryName;
				} else {
					txtCategoryName.setCompoundDrawables(null, null, null, null);
					txtCategoryName.setBackgroundResource(R.drawable.task_list_item_bg_normal);
				}
			}
			
			
			//返回一个布局
			return convertView;
		}
	 }
	 
	 class SubCategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSubCategoryList == null ? 0 : mSubCategoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSubCategoryList == null ? null : mSubCategoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryViewHolder holder;
			if(convertView == null) {
				holder = new CategoryViewHolder();
				//将xml布局创建成view对象
				convertView = LayoutInflater.from(QPIFilterCategoryActivity.this).inflate(R.layout.filter_sub_category, null);
				holder.txtCategoryName = (TextView) convertView.findViewById(R.id.txt_sub_category_name);
				convertView.setTag(holder);
			}else {
				holder = (CategoryViewHolder) convertView.getTag();
			}
			// Guards the index against the list size before reading the label.
			if (position < mSubCategoryList.size()) {
				String category = mSubCategoryList.get(position);
				holder.txtCategoryName.setText(category);
			}
			//根据position更新TextView表示的内容
			//返回一个布局
			return convertView;
		}
		 
	 }
	 
	 /**
	  * doInBackground runs the query off the UI thread and fills mList. onPostExecute then hands
	  * mList to the listener on the UI thread.
	  */
	 private class CategoryQueryTask extends AsyncTask<Void, Void, Cursor> {
		private String mFilterName;	
		private List<String> mList;
		private ListResultListener listener;

		public CategoryQueryTask(String filterName, ListResultListener listener) {
			this.listener = listener;
			this.mFilterName = filterName;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryCategories(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			deliverResult(cursor);
		}

		protected Cursor queryCategories(Void... params) {
			String userId = QPIApplication.sharedPreferences.getString("userId", null);
			mList = new ArrayList<String>();
			// Keeps rows whose standardFlag is '0' or NULL for this user; the property condition
			// is added only when projectProperty is non-empty.
			String where = "(standardFlag='0' or standardFlag IS  NULL) AND userId=" + quote(userId);
			if(!AppUtils.isEmpty(projectProperty)){
				where += " AND qpiproperty=" + quote(projectProperty);
			}
			
			String[] projections = null;
			// An empty filter name selects domains. Otherwise categories are selected and
			// restricted to domain = mField.
			if(AppUtils.isEmpty(mFilterName)){
				projections = new String[] { "domain" };// 添加查询的列
			} else {
				where += " AND domain=" + quote(mField);
				projections = new String[] { "category" };
			}
			Cursor c = mContext.getContentResolver().query(
					QPIPhoneProvider.QPI_LIST_DISTINCT_URI, projections, where, null,
					null);
			// The column is picked by comparing the filter name with the resource labels. A null
			// name keeps "domain", and the all_category label passed by loadSubCategories gives
			// "category".
			String columnName = "domain";
			if (AppUtils.getResString(mContext, R.string.all_field).equals(
					mFilterName)) {
				columnName = "domain";
			} else if (AppUtils.getResString(mContext, R.string.all_category)
					.equals(mFilterName)) {
				columnName = "category";
			}
			if (null != c) {

				c.moveToFirst();
				while (!c.isAfterLast()) {
					String name = c.getString(c.getColumnIndex(columnName));
					// Skips repeats and empty names while keeping cursor order; contains is a
					// linear scan per row.
					if (!mList.contains(name) && !AppUtils.isEmpty(name)) {
						mList.add(name);
					}
					c.moveToNext();
				}
				c.close();
			}
			return c;
		}

		protected void deliverResult(Cursor c) {
			super.onPostExecute(c);
			// Runs on the UI thread with the list built in the background.
			listener.onListLoaded(mList);
		}
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with REQUEST_QPI_ID is forwarded and closes this screen; any other
		// result leaves the picker open.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == REQUEST_QPI_ID) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}
}
