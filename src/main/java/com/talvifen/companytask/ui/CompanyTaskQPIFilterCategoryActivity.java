/*
 * Shows a two-pane picker in which the left list holds the distinct task domains and the right
 * list holds the categories of the chosen domain. onCreate reads the extras and starts a
 * CategoryQueryTask that fills the domain list. Binding or clicking a domain row sets mField and
 * starts a second task that refills the category list for that domain. Clicking a category opens
 * CompanyTaskQPIMainActivity with the chosen domain and category. A RESULT_OK from that screen is
 * passed back to this screen's caller, and this screen then closes.
 */
package com.talvifen.companytask.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.talvifen.util.AppUtils;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

public class CompanyTaskQPIFilterCategoryActivity extends BaseFlingActivity
		implements AdapterView.OnItemClickListener {
	/**
	 * Request code for the category screen; onActivityResult only reacts to results that carry
	 * this code.
	 */
	private static final int COMPANY_TASK_QPI_INFO = 0x120;
	private TextView mTvTitle;
	private ListView mLstMainCategory;
	private ListView mLstSubCategory;
	private List<String> mMainCategoryList;
	private BaseAdapter mMainCategoryAdapter;
	private List<String> mSubCategoryList;
	private BaseAdapter mSubCategoryAdapter;
	/**
	 * Currently selected domain, read by the category query's where clause and passed on as
	 * FILTER_DOMAIN.
	 */
	private String mField;
	private String mCategory;
	private Context mContext;
	/**
	 * Loaded and given bounds in initViews, because setCompoundDrawables draws a drawable only at
	 * the bounds already set on it.
	 */
	Drawable drawable = null;//空间无选中项目，不显示箭头
	/**
	 * Label of the highlighted domain row; while it is null, the main adapter still treats row 0
	 * as the default selection.
	 */
	private TextView lastMainCategory;
	private String standardTemplateId=null;
	private String companyTaskId=null;
	private ProjectInfo project = null;
	private boolean isProjectSelectEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_category);
		mContext = this;
		Intent intent = getIntent();
		if(intent != null){
			// Each extra read here is forwarded under the same key when the category screen is
			// started.
			companyTaskId = intent.getStringExtra("COMPANY TASK ID EXTRA NAME");
			standardTemplateId = intent.getStringExtra("QPI_STANDARD_TEMPLATE_ID");
			isProjectSelectEnabled=intent.getBooleanExtra("isProjectSelectEnabled", false);
			project = (ProjectInfo)intent.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
		}
		initViews();
		// Must run after initViews, because the query task notifies the adapter that initViews
		// creates.
		loadMainCategories();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.select_category));
		}
		drawable= getResources().getDrawable(R.drawable.task_list_filter_category_indicator_icon);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		Button mBtnRight = (Button) findViewById(R.id.btnRight);
		mBtnRight.setVisibility(View.GONE);

		mLstMainCategory = (ListView) findViewById(R.id.lst_main_category);
		mMainCategoryAdapter = new MainCategoryAdapter();
		mLstMainCategory.setAdapter(mMainCategoryAdapter);
		mLstMainCategory.setOnItemClickListener(this);

		mLstSubCategory = (ListView) findViewById(R.id.lst_sub_category);
		mSubCategoryAdapter = new SubCategoryAdapter();
		mLstSubCategory.setAdapter(mSubCategoryAdapter);
		mLstSubCategory.setOnItemClickListener(this);
	}

	private void loadMainCategories() {
		// Unused by the domain query, since a null filter name selects the domain column without
		// any domain condition; binding row 0 later overwrites it.
		mField = getString(R.string.all_field);
		mMainCategoryList = new ArrayList<String>();
		new CategoryQueryTask(null,mMainCategoryAdapter,mMainCategoryList)
				.execute();
	}

	private void loadSubCategories() {
		// A fresh list is assigned before the query, so the adapter shows no rows until the task
		// fills this list.
		mSubCategoryList = new ArrayList<String>();
		mCategory = getString(R.string.all_category);
		new CategoryQueryTask(mCategory,mSubCategoryAdapter,mSubCategoryList)
				.execute();
	}

	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote so a value stays inside its quoted SQL literal, e.g. it's
		// becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 查询任务表中的所有不同的领域及专业
	 */
	private class CategoryQueryTask extends AsyncTask<Void, Void, Cursor> {
		private String mFilterName;
		private BaseAdapter mAdapter;
		private List<String> mList;
		private List<String> dataList;
		public CategoryQueryTask(String filterName,BaseAdapter adapter, List<String> list) {
			this.mFilterName = filterName;
			this.mAdapter = adapter;
			this.mList = list;
			this.dataList = new ArrayList<String>();
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			// The user id is always added to the filter; a missing preference turns into the
			// literal 'null' because escapeSql returns null.
			String mUserId = QPIApplication.sharedPreferences.getString("userId",null);
			String where = "(delFlag = '1' OR delFlag IS NULL )";
			if(!AppUtils.isEmpty(standardTemplateId)){
				where = "(delFlag = '1' OR delFlag IS NULL )"
						+ " AND qpiStandardTemplateId= '" + escapeSql(standardTemplateId) + "' ";
			}
			// 增加根据当前设置维度过滤
			if (project != null && !AppUtils.isEmpty(project.getProjectProperty())) {
				where += " AND qpiproperty='" + escapeSql(project.getProjectProperty()) + "'";
			}
			if(QPIApplication.sharedPreferences.getBoolean("IF_COMPANY_TASK_QPI_SHOULD_BE_SEPARATED", false)){
				where += " AND standardFlag='1'";
			} 
			
			where = where + " AND userId='" + escapeSql(mUserId) + "'";
			String[] columns ;
			// A non-empty filter name means this is the category query, so it filters by the
			// current domain and asks for the category column; otherwise it asks for domain.
			if (!AppUtils.isEmpty(mFilterName)) {
				where = where
						+ " AND domain='" + escapeSql(mField) + "'";
				columns = new String[] { "category" };
			}else {
				columns = new String[] { "domain" };
			}

			Cursor c = mContext.getContentResolver().query(
					QPIPhoneProvider.QPI_LIST_DISTINCT_URI,columns, where, null, null);
			return c;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			String property = "domain";
			// The domain query passes a null filter name, which matches neither string, so
			// property keeps its default of domain.
			if(AppUtils.getResString(mContext, R.string.all_field).equals(mFilterName)){//按领域处理
				property = "domain";
			}else if(AppUtils.getResString(mContext, R.string.all_category).equals(mFilterName)){//按专业处理
				property = "category";
			}
			super.onPostExecute(cursor);
			if (cursor != null) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					String groupKey = cursor.getString(cursor.getColumnIndex(property));
					// Example: rows A, A, empty, B give the list [A, B]; repeats and empty values
					// are dropped, and the first-seen order is kept.
					if(dataList.contains(groupKey) == false){//不重复
						if(!AppUtils.isEmpty(groupKey)){//跳过空值
							dataList.add(groupKey);//获取可选过滤条件
						}
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			// Clears the list in place, because the adapter reads this same list object through
			// the activity field.
			mList.removeAll(mList);
			mList.addAll(dataList);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 主分类类别
	 * 
	 */
	class MainCategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapters are attached in initViews before the lists exist, so a null list counts
			// as zero rows.
			return mMainCategoryList == null ? 0 : mMainCategoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMainCategoryList == null ? null : mMainCategoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						CompanyTaskQPIFilterCategoryActivity.this).inflate(
						R.layout.filter_main_category, null);
				holder.txtCategoryName = (TextView) convertView
						.findViewById(R.id.txt_category_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Binding row 0 runs the default-selection block below only while no row is
			// highlighted, so later rebinds do not reload the categories.
			String data = mMainCategoryList.get(position);
			holder.txtCategoryName.setText(data);
			// Row 0 is the default selection: while no row is highlighted yet, binding it
			// highlights it, makes its text the current domain and loads the sub list.
			if (position == 0 && lastMainCategory == null) {
				//默认选择第一个
				TextView filterCategoryTextView = holder.txtCategoryName;
				if (filterCategoryTextView != null) {
					filterCategoryTextView.setCompoundDrawables(drawable, null, null, null);
					filterCategoryTextView.setBackgroundColor(getResources().getColor(R.color.white));
					lastMainCategory = filterCategoryTextView;
				}
				mField = mMainCategoryList.get(0);
				
				loadSubCategories();
			}
			return convertView;
		}
	}

	class ViewHolder {
		private TextView txtCategoryName;
	}

	/**
	 * 子分类类别
	 * 
	 */
	class SubCategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSubCategoryList == null ? 0 : mSubCategoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSubCategoryList == null ? null : mSubCategoryList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						CompanyTaskQPIFilterCategoryActivity.this).inflate(
						R.layout.filter_sub_category, null);
				holder.txtCategoryName = (TextView) convertView
						.findViewById(R.id.txt_sub_category_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Skips binding text for a position beyond the current list, leaving the recycled
			// row's old text in place.
			if (position < mSubCategoryList.size()) {
				String data = mSubCategoryList.get(position);
				holder.txtCategoryName.setText(data);
			}

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both lists share this listener, so the parent's view id decides which pane was clicked.
		if (parent.getId() == R.id.lst_main_category) {
			TextView txtCategoryName = (TextView) view
					.findViewById(R.id.txt_category_name);
			// Tapping the row that is already highlighted returns early without restarting the
			// category query.
			if (txtCategoryName == lastMainCategory) {
				return;
			}
			if (txtCategoryName != null) {
				txtCategoryName.setCompoundDrawables(drawable, null, null, null);
				txtCategoryName.setBackgroundResource(R.drawable.task_list_item_bg);
				// Clears the arrow and highlight from the previous row before the new row becomes
				// the tracked selection.
				if(lastMainCategory != null ){
					lastMainCategory.setCompoundDrawables(null, null, null, null);
					lastMainCategory.setBackgroundResource(R.drawable.task_list_item_bg_normal);
				}
				lastMainCategory = txtCategoryName;
			}
			// The domain is read from the list by position, even if the row's label could not be
			// found.
			mField = mMainCategoryList.get(position);
			loadSubCategories();
		}

		if (parent.getId() == R.id.lst_sub_category) {
			// Reads the list by the clicked position; the category is then sent as FILTER_CATEGORY
			// together with the current domain.
			mCategory = mSubCategoryList.get(position);
			Intent intent = new Intent(this,CompanyTaskQPIMainActivity.class);
			intent.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
			intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
			intent.putExtra("isProjectSelectEnabled", isProjectSelectEnabled);
			// The activity-type extra is added only when project selection is enabled; the
			// template id is added only when it is non-empty.
			if(isProjectSelectEnabled){
				intent.putExtra("QPI ACTIVITY TYPE EXTRA NAME", 253);
			}
			if(!AppUtils.isEmpty(standardTemplateId)){
				intent.putExtra("QPI_STANDARD_TEMPLATE_ID", standardTemplateId);
			}
			intent.putExtra("FILTER_DOMAIN",mField);
			intent.putExtra("FILTER_CATEGORY",mCategory);
			startActivityForResult(intent, COMPANY_TASK_QPI_INFO);
		}
	}
	public void onBtnBackClicked(View v) {
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for this request code is passed up with its data and closes this
		// screen; any other result keeps the picker open.
		if(RESULT_OK == resultCode && requestCode == COMPANY_TASK_QPI_INFO){
			this.setResult(RESULT_OK, data);
			this.finish();
		}
	}
}
