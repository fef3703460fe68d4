/*
 * Lets the user pick a filter made of three levels (field, property and category) and returns the
 * chosen three strings to the caller. The caller passes the current values as extras keyed by the
 * localized label strings, and these fill a three-row list in that fixed order. Tapping a row
 * opens a picker screen with request code 1, 2 or 3, and the picked name replaces that row.
 * Changing a higher level resets the lower levels to their "all" labels. The submit button sends
 * the current three values back with RESULT_OK.
 */
package com.talvifen.ui;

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
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class QPIListFilterActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ArrayList<String> mLists;
	private BaseAdapter mAdapter;

	private ListView mListView;
	private TextView mTvTitle;
	private Button mBtnTextRight;
	private ImageView mTitleImage;

	/**
	 * Current selections, kept in step with the matching rows of mLists by replaceItem.
	 */
	private String mCategory;
	private String mField;
	private String mProperty;

	/**
	 * Localized "all" labels, used both as reset values for lower levels and as the extra keys.
	 */
	private String mAllCategory;
	private String mAllField;
	private String mAllproperty;

	/**
	 * Passed through unchanged to the picker screen under the same key.
	 */
	private String mInFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		mAllproperty = AppUtils.getResString(this, R.string.all_qpiproperty);
		mAllField = AppUtils.getResString(this, R.string.all_field);
		mAllCategory = AppUtils.getResString(this, R.string.all_category);
		
		readIntentExtras();

		initViews();
	}

	private void initViews() {

		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null)
			mTvTitle.setText(getString(R.string.filter));

		mTitleImage = (ImageView) findViewById(R.id.titleImage);
		mTitleImage.setBackgroundResource(R.drawable.filter_image_up);
		mTitleImage.setVisibility(View.VISIBLE);

		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);

		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.listView);

		mListView.setAdapter(mAdapter = new FilterAdapter(QPIListFilterActivity.this, mLists));
		mListView.setOnItemClickListener(this);

		refreshList();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();

		mInFrom = intent.getStringExtra("in_from_where");

		mLists = new ArrayList<String>();

		// Extras are keyed by the localized label strings, so the caller must use the same
		// resource strings as keys. The add order below fixes row 0 as field, row 1 as property
		// and row 2 as category.
		mField = intent.getStringExtra(getString(R.string.all_field));
		mProperty = intent.getStringExtra(getString(R.string.all_qpiproperty));
		mCategory = intent.getStringExtra(getString(R.string.all_category));

		mLists.add(mField);
		mLists.add(mProperty);
		mLists.add(mCategory);
	}

	private void refreshList() {
		mAdapter.notifyDataSetChanged();
	}

	public void onBtnBackClicked(View v) {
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

	/**
	 * Each row sends the picker the current values of the levels above it, the "all" label for its
	 * own level and the levels below, and filter_name naming the level being picked. The request
	 * code is the row position plus one. Example: tapping the property row sends the current
	 * field, the "all" property label and the current category.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Intent intent = new Intent(QPIListFilterActivity.this, QPIListFilterLastActivity.class);
		intent.putExtra("in_from_where", mInFrom);

		if (position == 0) {
			intent.putExtra(getString(R.string.all_field), mAllField);
			intent.putExtra(getString(R.string.all_qpiproperty), mAllproperty);
			intent.putExtra(getString(R.string.all_category), mAllCategory);
			intent.putExtra("filter_name", getString(R.string.all_field));
			startActivityForResult(intent, 1);
		} else if (position == 1) {
			intent.putExtra(getString(R.string.all_field), mField);
			intent.putExtra(getString(R.string.all_qpiproperty), mAllproperty);
			intent.putExtra(getString(R.string.all_category), mCategory);
			intent.putExtra("filter_name", getString(R.string.all_qpiproperty));
			startActivityForResult(intent, 2);
		} else if (position == 2) {
			intent.putExtra(getString(R.string.all_field), mField);
			intent.putExtra(getString(R.string.all_qpiproperty), mProperty);
			intent.putExtra(getString(R.string.all_category), mAllCategory);
			intent.putExtra("filter_name", getString(R.string.all_category));
			startActivityForResult(intent, 3);
		}
	}

	@Override
	public void onClick(View v) {
		// Returns the current three selections to the caller under the same keys they arrived
		// with.
		if (v == mBtnTextRight) {
			Intent intent = new Intent();
			intent.putExtra(getString(R.string.all_field), mField);
			intent.putExtra(getString(R.string.all_qpiproperty), mProperty);
			intent.putExtra(getString(R.string.all_category), mCategory);

			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {

			if (requestCode == 1) {
				if (data != null) {
					String field = data.getStringExtra("filter_name");
					replaceItem(mField, field);

					if (mField.equals(field))
						;
					else {
						replaceItem(mProperty, mAllproperty);
						replaceItem(mCategory, mAllCategory);
						mProperty = mAllproperty;
						mCategory = mAllCategory;
					}
					mField = field;

					mAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == 2) {
				if (data != null) {
					// This local holds the picked property and hides the field of the same name;
					// the reset below uses this.mAllCategory to reach the field.
					String mAllproperty = data.getStringExtra("filter_name");
					replaceItem(mProperty, mAllproperty);

					if (mProperty.equals(mAllproperty))
						;
					else {
						replaceItem(mCategory, this.mAllCategory);
						mCategory = this.mAllCategory;
					}
					mProperty = mAllproperty;
					mAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == 3) {
				if (data != null) {
					String mAllCategory = data.getStringExtra("filter_name");
					replaceItem(mCategory, mAllCategory);
					mCategory = mAllCategory;
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Replaces the first entry equal to item with the new string at the same index, keeping the
	 * row order; item must already be in mLists.
	 */
	private void replaceItem(String item, String replaceItem) {
		int index = mLists.indexOf(item);
		mLists.remove(index);
		mLists.add(index, replaceItem);
	}

	/**
	 * Shares the activity's list object, so changes made by replaceItem show up after
	 * notifyDataSetChanged without passing in a new list.
	 */
	private class FilterAdapter extends BaseAdapter {
		private List<String> mLists;
		private Context mContext;

		public FilterAdapter(Context context, List<String> list) {
			this.mContext = context;
			this.mLists = list;
		}

		@Override
		public int getCount() {
			return mLists.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			FilterItemHolder holder;

			if (convertView == null) {
				holder = new FilterItemHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				convertView.setTag(holder);
			} else {
				holder = (FilterItemHolder) convertView.getTag();
			}

			// Only the text is bound; the arrow image keeps whatever the layout sets.
			String isChange = mLists.get(position);
			holder.name.setText(isChange);
			return convertView;
		}
	}

	class FilterItemHolder {
		private ImageView image;
		private TextView name;
	}
}
