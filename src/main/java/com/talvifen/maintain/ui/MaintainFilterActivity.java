/*
 * Edits two filter values, a project and a category, and returns them to the caller. readIntent
 * takes the current values from extras keyed by the all_project and all_cate string resources and
 * puts them in mLists, which FilterAdapter shows as two rows. Tapping a row opens
 * FilterLastActivity to pick a new value, and onActivityResult writes that value into both the row
 * and the matching field. The submit button returns both values under the keys they arrived with.
 */
package com.talvifen.maintain.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.pn.R;

import java.util.ArrayList;
import java.util.List;

public class MaintainFilterActivity extends BaseFlingActivity implements View.OnClickListener,
AdapterView.OnItemClickListener {

	private ImageView  mTitleImage;
	
	private TextView mTvTitle;
	
	private Button mBtnTextRight;
	
	private ListView mListView;
	
	private BaseAdapter mAdapter;
	
	/**
	 * Row 0 holds the project value and row 1 the category. The list is shared with FilterAdapter,
	 * so in-place changes show once notifyDataSetChanged runs.
	 */
	private ArrayList<String> mLists;
	
	private String mProject;
	private String mCate;
	
	/**
	 * Forwarded unchanged to FilterLastActivity.
	 */
	private String mInFrom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// readIntent has to come first, because initViews builds the adapter from mLists, which
		// readIntent creates.
		readIntent();
		initViews();
	}
	
	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if(null != mTvTitle) {
			mTvTitle.setText(getString(R.string.filter));
		}
		
		ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
		titleImage.setBackgroundResource(R.drawable.filter_image_up);
		titleImage.setVisibility(View.VISIBLE);
		Button ibRight = (Button) findViewById(R.id.btnRight);
		ibRight.setVisibility(View.GONE);
		
		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new FilterAdapter(this, mLists);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		refreshList();
	}
	
	private void readIntent() {
		Intent intent = this.getIntent();
		mInFrom = intent.getStringExtra("in_from_where");
		// The extra keys are the resource strings themselves, so the caller has to use the same
		// resources; a missing extra gives a null row.
		mProject = intent.getStringExtra(getString(R.string.all_project));
		mCate = intent.getStringExtra(getString(R.string.all_cate));
		
		mLists = new ArrayList<String>();
		mLists.add(mProject);
		mLists.add(mCate);
		
	}
	
	private void refreshList() {
		mAdapter.notifyDataSetChanged();
	}
	
	public void onBtnBackClicked(View view) {
		this.finish();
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent filterIntent = new Intent(this, FilterLastActivity.class);
		filterIntent.putExtra("in_from_where", mInFrom);
		// Request code 1 stands for the project row and 2 for the category row, and
		// onActivityResult tells them apart by that code. A tap at any other position starts
		// nothing.
		if(position == 0) {
			filterIntent.putExtra("filter_name", getString(R.string.all_project));
			startActivityForResult(filterIntent, 1);
		} else if(position == 1) {
			filterIntent.putExtra("filter_name", getString(R.string.all_cate));
			startActivityForResult(filterIntent, 2);
		}
	}

	@Override
	public void onClick(View state) {
		if(state == mBtnTextRight) {
			Intent intent = new Intent();
			// Both current values are returned even if nothing was changed.
			intent.putExtra(getString(R.string.all_project), mProject);
			intent.putExtra(getString(R.string.all_cate), mCate);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		if(RESULT_OK == resultCode) {
			if(requestCode == 1){
				if(null != result) {
					String filterInfo = result.getStringExtra("filter_name");
					// Finds the project row by its value; because mLists starts with mProject,
					// this resolves to row 0.
					int index = mLists.indexOf(mProject);
					mLists.remove(index);
					mLists.add(index, filterInfo);
					mProject = filterInfo;
					mAdapter.notifyDataSetChanged();
				}
			} else if(requestCode == 2) {
				if(null != result) {
					String filterInfo = result.getStringExtra("filter_name");
					// The category row is always the second row, so it is replaced by position.
					int index = 1;
					mLists.remove(index);
					mLists.add(index, filterInfo);
					mCate = filterInfo;
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private class FilterAdapter extends BaseAdapter{

		private Context mContext;
		
		private List<String> mLists;
		
		public FilterAdapter(Context context, List<String> lists) {
			super();
			mContext = context;
			mLists = lists;
		}

		@Override
		public int getCount() {
			return mLists.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the string; getView reads the text directly from mLists.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FilterItemHolder holder = null;
			if (convertView == null) {
				holder = new FilterItemHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				convertView.setTag(holder);
			} else {
				holder = (FilterItemHolder) convertView.getTag();
			}
			String text = mLists.get(position);
			holder.name.setText(text);
			return convertView;
		}
		
	}
	
	class FilterItemHolder {
		private ImageView image;
		private TextView name;
	}
}
