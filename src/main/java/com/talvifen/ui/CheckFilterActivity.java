/*
 * A filter summary screen: one row per filter, showing the current value passed in through extras
 * whose keys are string resources. The caller's name in "in_from_where" decides the rows. Field,
 * project and category always appear; rate is added for the pending, done and all-task callers,
 * month for the done and all-task callers, and people for the problem-track caller. Tapping a row
 * opens CheckFilterLastActivity with all current values and that row's filter name. Its result
 * replaces the row text and the matching field. Submit returns all six values to the caller with
 * RESULT_OK.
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

import java.util.ArrayList;
import java.util.List;

public class CheckFilterActivity extends BaseFlingActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView mTvTitle;
	private ImageView mTitleImage;
	private Button mBtnTextRight;
	private ListView mListView;
	private BaseAdapter mAdapter;

	/**
	 * Only compared against fixed caller names; any other value yields just the three base rows.
	 */
	private String mInFrom;
	private String mField;
	private String mProject;
	private String mCategory;
	private String mRate;
	private String mMonth;
	private String mPeople;
	/**
	 * Row texts in fixed order, so each position lines up with the request codes used in
	 * onItemClick and onActivityResult. For example, the done-task caller gets field, project,
	 * category, rate, month: five rows, where position 4 is month.
	 */
	private ArrayList<String> mLists;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// Must run before initViews, because the adapter is built around the mLists instance
		// created here.
		readIntentExtras();
		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.filter));
		}
		ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
		titleImage.setBackgroundResource(R.drawable.filter_image_up);
		titleImage.setVisibility(View.VISIBLE);
		Button button = (Button) findViewById(R.id.btnRight);
		button.setVisibility(View.GONE);

		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new FilterAdapter(CheckFilterActivity.this, mLists);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		refreshAdapter();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		mInFrom = intent.getStringExtra("in_from_where");
		mLists = new ArrayList<String>();

		// Extras are keyed by localized resource strings, so the sender must use the same
		// resources as keys.
		mField = intent.getStringExtra(getString(R.string.all_field));
		mProject = intent.getStringExtra(getString(R.string.all_project));
		mCategory = intent.getStringExtra(getString(R.string.all_category));
		mLists.add(mField);
		mLists.add(mProject);
		mLists.add(mCategory);

		if ("QPIPendingTaskActivity".equals(mInFrom)
				|| "QPIDoneTaskActivity".equals(mInFrom)
				|| "QPIAllTaskActivity".equals(mInFrom)) {
			mRate = intent.getStringExtra(getString(R.string.all_time));
			mLists.add(mRate);
		}
		if ("QPIDoneTaskActivity".equals(mInFrom)
				|| "QPIAllTaskActivity".equals(mInFrom)) {
			mMonth = intent.getStringExtra(getString(R.string.all_month));
			mLists.add(mMonth);
		}
		// People takes index 3, the same slot rate uses for the other callers; no caller name
		// matches both branches, so the slot is never shared.
		if ("QPIProblemTrackActivity".equals(mInFrom)) {
			mPeople = intent.getStringExtra(getString(R.string.all_people));
			mLists.add(mPeople);
		}
	}

	private void refreshAdapter() {
		mAdapter.notifyDataSetChanged();
	}

	public void onBtnBackClicked(View v) {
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = new Intent(CheckFilterActivity.this,
				CheckFilterLastActivity.class);
		intent.putExtra("in_from_where", mInFrom);
		intent.putExtra(getString(R.string.all_field), mField);
		intent.putExtra(getString(R.string.all_project), mProject);
		intent.putExtra(getString(R.string.all_category), mCategory);
		if ("QPIPendingTaskActivity".equals(mInFrom)
				|| "QPIDoneTaskActivity".equals(mInFrom)
				|| "QPIAllTaskActivity".equals(mInFrom)) {
			intent.putExtra(getString(R.string.all_time), mRate);
		}
		if ("QPIDoneTaskActivity".equals(mInFrom)
				|| "QPIAllTaskActivity".equals(mInFrom)) {
			intent.putExtra(getString(R.string.all_month), mMonth);
		}
		if ("QPIProblemTrackActivity".equals(mInFrom)) {
			intent.putExtra(getString(R.string.all_people), mPeople);
		}

		// Request codes: 1 field, 2 project, 3 category, 4 rate, 5 month, 6 people.
		if (position == 0) {
			intent.putExtra("filter_name", getString(R.string.all_field));
			startActivityForResult(intent, 1);
		} else if (position == 1) {
			intent.putExtra("filter_name", getString(R.string.all_project));
			startActivityForResult(intent, 2);
		} else if (position == 2) {
			intent.putExtra("filter_name", getString(R.string.all_category));
			startActivityForResult(intent, 3);
		} else if (position == 3) {
			// Position 3 means people for the problem-track caller and rate for every other
			// caller.
			if ("QPIProblemTrackActivity".equals(mInFrom)) {
				intent.putExtra("filter_name", getString(R.string.all_people));
				startActivityForResult(intent, 6);
			} else {
				intent.putExtra("filter_name", getString(R.string.all_time));
				startActivityForResult(intent, 4);
			}
		} else if (position == 4) {
			intent.putExtra("filter_name", getString(R.string.all_month));
			startActivityForResult(intent, 5);
		}
	}

	class FilterViewHolder {
		private TextView name;
		private ImageView image;
	}

	private class FilterAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> mLists;

		public FilterAdapter(Context mContext, List<String> mLists) {
			this.mContext = mContext;
			// The adapter keeps the activity's own list rather than a copy, so edits made in
			// onActivityResult show after notifyDataSetChanged.
			this.mLists = mLists;
		}

		@Override
		public int getCount() {
			return mLists.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position; rows are read from mLists directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FilterViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new FilterViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.text_and_image, null);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.tvContent);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.ivArrow);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (FilterViewHolder) convertView.getTag();
			}

			String string = mLists.get(position);
			viewHolder.name.setText(string);

			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		// Filters that never applied to this caller go back as null extras.
		if (v == mBtnTextRight) {
			Intent intent = new Intent();
			intent.putExtra(getString(R.string.all_field), mField);
			intent.putExtra(getString(R.string.all_project), mProject);
			intent.putExtra(getString(R.string.all_category), mCategory);
			intent.putExtra(getString(R.string.all_time), mRate);
			intent.putExtra(getString(R.string.all_month), mMonth);
			intent.putExtra(getString(R.string.all_people), mPeople);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed child result leaves every filter as it was.
		if (RESULT_OK != resultCode)
			return;
		if (1 == requestCode) {
			if (data != null) {
				String field = data
						.getStringExtra("filter_name");
				int position = 0;
				// Removing and re-inserting at the same index replaces the row text and keeps the
				// row count unchanged.
				mLists.remove(position);
				mLists.add(position, field);
				mField = field;
				mAdapter.notifyDataSetChanged();
			}
		} else if (2 == requestCode) {
			if (data != null) {
				String project = data
						.getStringExtra("filter_name");
				int position = 1;
				mLists.remove(position);
				mLists.add(position, project);
				mProject = project;
				mAdapter.notifyDataSetChanged();
			}
		} else if (3 == requestCode) {
			if (data != null) {
				String category = data
						.getStringExtra("filter_name");
				int position = 2;
				mLists.remove(position);
				mLists.add(position, category);
				mCategory = category;
				mAdapter.notifyDataSetChanged();
			}
		} else if (4 == requestCode) {
			if (data != null) {
				String rate = data.getStringExtra("filter_name");
				int position = 3;
				mLists.remove(position);
				mLists.add(position, rate);
				mRate = rate;
				mAdapter.notifyDataSetChanged();
			}
		} else if (5 == requestCode) {
			if (data != null) {
				String month = data
						.getStringExtra("filter_name");
				int position = 4;
				mLists.remove(position);
				mLists.add(position, month);
				mMonth = month;
				mAdapter.notifyDataSetChanged();
			}
		} else if (6 == requestCode) {
			if (data != null) {
				String people = data
						.getStringExtra("filter_name");
				// People shares index 3 with rate but uses its own request code, 6, so the result
				// updates mPeople rather than mRate.
				int position = 3;
				mLists.remove(position);
				mLists.add(position, people);
				mPeople = people;
				mAdapter.notifyDataSetChanged();
			}
		}
	}

}
