/*
 * Shows two rows, the chosen field and the chosen area, and lets the user change each one through
 * FilterLastActivity before submitting both. readIntentExtras fills the list from the incoming
 * extras before initViews binds that list to the adapter. Tapping row 0 or 1 starts
 * FilterLastActivity with request code 1 or 2. onActivityResult writes the returned value into
 * that row and into mField or mArea. The submit button returns both values with RESULT_OK under
 * the same keys they arrived with.
 */
package com.talvifen.maintain.ui;

import android.app.Activity;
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

/**
 * This activity is used to filter options for helping users, such as fields
 * and areas
 */
public class HelpUserFilterActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageView mTitleImage;
	
	private TextView mTvTitle;
	
	private ListView mListView;

	private BaseAdapter mAdapter;

	private ArrayList<String> mLists;

	/**
	 * Current field value, kept in step with row 0 of mLists and returned on submit.
	 */
	private String mField;
	
	/**
	 * Current area value, kept in step with row 1.
	 */
	private String mArea;
	
	private Button mBtnTextRight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// Must run before initViews, which hands mLists to the adapter.
		readIntentExtras();
		initViews();
	}

	/**
	 * Retrieving and setting the components of the layout.
	 */
	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.filter));
		}
		mTitleImage = (ImageView)findViewById(R.id.titleImage);
		mTitleImage.setBackgroundResource(R.drawable.filter_image_up);
		mTitleImage.setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.btnRight)).setVisibility(View.GONE);
		mBtnTextRight = (Button)findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		// This text button acts as submit, and it is the only view onClick responds to.
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);
		mListView = (ListView)findViewById(R.id.listView);
		mAdapter = new HelpFilterListAdapter(this, mLists);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		refreshList();
	}
	
	private void readIntentExtras() {
		Intent intent = getIntent();
		// The extra keys are the localized all_field and all_area strings, so the caller must use
		// the same strings as keys; a missing extra leaves a null row.
		mField = intent.getStringExtra(getString(R.string.all_field));
		mArea = intent.getStringExtra(getString(R.string.all_area));
		mLists = new ArrayList<String>();
		// This order fixes what each row means: index 0 is the field and index 1 the area, which
		// onItemClick and onActivityResult rely on.
		mLists.add(mField);
		mLists.add(mArea);
	}
	
	private void refreshList() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returning to the previous activity.
	 */
	public void onBtnBackClicked(View view) {
		finish();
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, FilterLastActivity.class);
		intent.putExtra("in_from_where", "HelpUserFilterActivity");
		// Request code 1 means field and 2 means area, and onActivityResult uses it to know which
		// row to replace. Any other position does nothing.
		if (position == 0) {
			intent.putExtra("filter_name", getString(R.string.all_field));
			startActivityForResult(intent,1);
		} else if (position == 1) {
			intent.putExtra("filter_name", getString(R.string.all_area));
			startActivityForResult(intent,2);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBtnTextRight) {
			Intent extra = new Intent();
			// Returned under the same localized keys that readIntentExtras read, so an unchanged
			// value goes back as it came.
			extra.putExtra(getString(R.string.all_field), mField);			
			extra.putExtra(getString(R.string.all_area), mArea);			
			setResult(Activity.RESULT_OK, extra);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child, for example one closed with back, leaves both values unchanged.
		if(Activity.RESULT_OK == resultCode) {
			if (requestCode == 1) {
				if (data != null) {
					String filterName = data.getStringExtra("filter_name");
					// Field is row 0 and area row 1, as set in readIntentExtras.
					int index = 0;
					// Removing and then inserting at the same index keeps the list at two rows;
					// for example, picking B for the field turns [A, X] into [B, X].
					mLists.remove(index);
					mLists.add(index, filterName);
					mField = filterName;
					mAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == 2) {
				if (data != null) {
					String filterName = data.getStringExtra("filter_name");
					int index = 1;
					mLists.remove(index);
					mLists.add(index, filterName);
					mArea = filterName;
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The view holder to manage the current view.
	 */
	class HelpFilterItemHolder {
		private TextView name;
		private ImageView image;
	}
	
	/**
	 * The adapter for the list of the filters to be chosen from.
	 */
	private class HelpFilterListAdapter extends BaseAdapter {
	
		private Context mContext;
	
		private List<String> mLists;
		
		public HelpFilterListAdapter(Context context, List<String> lists) {
			super();
			this.mContext = context;
			this.mLists = lists;
		}
	
		@Override
		public int getCount() {
			return mLists.size();
		}
	
		@Override
		public Object getItem(int position) {
			// Returns the position, not the text.
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HelpFilterItemHolder filterItemHolder = null;
	
			if (convertView == null) {
				filterItemHolder = new HelpFilterItemHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.text_and_image, null);
				filterItemHolder.name = (TextView) convertView.findViewById(R.id.tvContent);
				filterItemHolder.image= (ImageView)convertView.findViewById(R.id.ivArrow);
				// The arrow is left as the layout sets it, whereas FilterLastActivity hides it.
				convertView.setTag(filterItemHolder);
			} else {
				filterItemHolder = (HelpFilterItemHolder) convertView.getTag();
			}
			String name= mLists.get(position);
			filterItemHolder.name.setText(name);
			return convertView;
		}
	
	}
}
