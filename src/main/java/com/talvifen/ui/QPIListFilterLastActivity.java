/*
 * Shows a pick list of the distinct values of one filter column (domain, qpiproperty or category)
 * and returns the chosen value to the caller. onCreate reads from the intent the caller's current
 * filter choices and which column to list, then initViews builds the list and starts
 * FilterValuesTask. The task builds a selection from every choice that differs from its all-value
 * string, plus caller-specific flags and the stored userId. It queries the distinct URI off the
 * main thread, then refills the shared mLists behind the adapter on the main thread. A tap puts
 * the chosen string under "filter_name" in an RESULT_OK result and finishes.
 */
package com.talvifen.ui;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

public class QPIListFilterLastActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Backing list shared with FilterListAdapter; populateList clears and refills this same
	 * instance, so the adapter never needs a new list.
	 */
	private ArrayList<String> mLists;
	private BaseAdapter mAdapter;
	/**
	 * mInFrom picks the extra constraints added in queryValues; mFilterName picks the listed
	 * column and is compared against the three all-value strings.
	 */
	private String mInFrom, mFilterName;
	/**
	 * Current choices of the filters, each added to the selection only when it differs from its
	 * own all-value string.
	 */
	private String mField;
	private String mProperty;
	private String mCategory;
	private TextView mTvTitle;
	private Button mBtnRight;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		final Intent intent = this.getIntent();
		mInFrom = intent.getStringExtra("in_from_where");
		mFilterName = intent.getStringExtra("filter_name");
		// These three extras are keyed by the same string resources that serve as their all-value,
		// so a key and its no-filter value share one text.
		mField = intent.getStringExtra(getString(R.string.all_field));
		mProperty = intent.getStringExtra(getString(R.string.all_qpiproperty));
		mCategory = intent.getStringExtra(getString(R.string.all_category));
		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.filter));
			mTvTitle.setOnClickListener(this);
		}
		// Created before the adapter so that the adapter holds this exact list.
		mLists = new ArrayList<String>();

		ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
		titleImage.setBackgroundResource(R.drawable.filter_image_up);
		titleImage.setVisibility(View.VISIBLE);

		mBtnRight = (Button) findViewById(R.id.btnRight);
		mBtnRight.setVisibility(View.GONE);
		mListView = (ListView) findViewById(R.id.listView);

		// FilterListAdapter用于控制filter的名字及图标等
		mAdapter = new FilterListAdapter(this, mLists);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Runs last, once mAdapter exists, because the task's post-execute step calls
		// notifyDataSetChanged on it.
		loadFilterValues();
	}

	private void loadFilterValues() {
		FilterValuesTask task = new FilterValuesTask();
		task.execute();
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the all-value entry that populateList inserts first, so tapping it returns
		// that all-value string.
		String value = mLists.get(position);
		Intent mIntent = new Intent();
		mIntent.putExtra("filter_name", value);
		setResult(RESULT_OK, mIntent);
		this.finish();
	}

	private class FilterListAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> mLists;

		public FilterListAdapter(Context context, List<String> items) {
			mContext = context;
			mLists = items;
		}

		@Override
		public int getCount() {
			return mLists.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the string; onItemClick reads mLists directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ItemViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.text_and_image, null);
				viewHolder.name = (TextView) convertView.findViewById(R.id.tvContent);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				// The arrow is hidden once per inflated row, and since nothing shows it again,
				// recycled rows keep it hidden.
				viewHolder.image.setVisibility(View.GONE);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ItemViewHolder) convertView.getTag();
			}
			String item = mLists.get(position);
			viewHolder.name.setText(item);
			return convertView;
		}
	}

	class ItemViewHolder {
		private TextView name;
		private ImageView image;
	}

	private class FilterValuesTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryValues(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			populateList(cursor);
		}

		/**
		 * Builds a WHERE clause with ? placeholders and an argument list in matching order.
		 * Example: field "A", property all-value, category "C", from QPIStandardActivity gives "
		 * domain = ? AND  category = ? and (standardFlag='0' or standardFlag IS NULL) AND
		 * userId=?" with args [A, C, userId].
		 */
		protected Cursor queryValues(Void... params) {
			// If no userId is stored, String.valueOf below turns the null into the text "null" as
			// the argument.
			final String userIdString = QPIApplication.sharedPreferences.getString("userId", null);
			String selection = "";
			List<String> selectionArgs = new ArrayList<String>();
			if (!getString(R.string.all_field).equals(mField)) {
				selection += " domain = ?";
				selectionArgs.add(String.valueOf(mField));
			}
			if (!getString(R.string.all_qpiproperty).equals(mProperty)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpiproperty = ?";
				selectionArgs.add(String.valueOf(mProperty));
			}
			if (!getString(R.string.all_category).equals(mCategory)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " category = ?";
				selectionArgs.add(String.valueOf(mCategory));
			}
			// The standardFlag='1' clause is added only when the stored preference is true, while
			// the userId clause is always added for this caller. Each append checks for an empty
			// selection, so no leading AND is produced.
			if ("CompanyTaskQPIInfoActivity".equals(mInFrom)) {
				if (QPIApplication.sharedPreferences.getBoolean("IF_COMPANY_TASK_QPI_SHOULD_BE_SEPARATED", false)) {
					if (!AppUtils.isEmpty(selection)) {
						selection += " AND ";
					}
					selection += "standardFlag='1'";
				}
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += "userId=?";
				selectionArgs.add(String.valueOf(userIdString));
			} else if ("QPIStandardActivity".equals(mInFrom)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " and ";
				}
				selection += "(standardFlag='0' or standardFlag IS NULL)";
				selection += " AND userId=?";
				selectionArgs.add(String.valueOf(userIdString));
			}

			// Stays null when mFilterName matches none of the three, so no projection is passed to
			// the provider.
			String[] projection = null;
			if (getString(R.string.all_field).equals(mFilterName)) {
				projection = new String[] { "domain" };
			} else if (getString(R.string.all_qpiproperty).equals(mFilterName)) {
				projection = new String[] { "qpiproperty" };
			} else if (getString(R.string.all_category).equals(mFilterName)) {
				projection = new String[] { "category" };
			}
			// When no clause was added, the empty selection and an empty argument array are
			// passed.
			Cursor cursor = QPIListFilterLastActivity.this.getContentResolver().query(QPIPhoneProvider.QPI_LIST_DISTINCT_URI, projection, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);
			return cursor;
		}

		/**
		 * Runs on the main thread. It rebuilds mLists with the all-value entry first, then adds
		 * each non-empty column value once, in cursor order.
		 */
		protected void populateList(Cursor cursor) {
			super.onPostExecute(cursor);
			// Defaults to domain when mFilterName matches none of the three, and then no all-value
			// entry is added.
			String column = "domain";
			mLists.removeAll(mLists);
			if (getString(R.string.all_field).equals(mFilterName)) {
				mLists.add(getString(R.string.all_field));
				column = "domain";
			} else if (getString(R.string.all_qpiproperty).equals(mFilterName)) {
				mLists.add(getString(R.string.all_qpiproperty));
				column = "qpiproperty";
			} else if (getString(R.string.all_category).equals(mFilterName)) {
				mLists.add(getString(R.string.all_category));
				column = "category";
			}

			if (cursor != null) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					String filterValue = cursor.getString(cursor.getColumnIndex(column));
					// The contains check skips repeats and any row equal to the all-value entry
					// already added.
					if (!mLists.contains(filterValue) && !AppUtils.isEmpty(filterValue)) {
						mLists.add(filterValue);
					}
					cursor.moveToNext();
				}
				// The cursor is closed here after reading, since the task owns it once
				// doInBackground returns it.
				cursor.close();
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
	}
}
